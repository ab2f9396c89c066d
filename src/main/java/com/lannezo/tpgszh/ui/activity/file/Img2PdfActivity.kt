/*
 * Shows a file handed over as JSON in the "file" extra and, on each tap of the download button,
 * runs a server-side conversion of it. A tap first asks the server whether the current SDK type is
 * allowed; if it is not, a VIP payment dialog opens. If it is, the file is uploaded, the job is
 * polled until it finishes, and the converted result is fetched and saved to external storage
 * before FileZipActivity opens it. The fields handleType, fileKey and isFile carry state across
 * these steps: a successful upload stores fileKey and clears isFile, so a later allowed tap skips
 * straight to download.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BasePayActivity
import com.lannezo.tpgszh.bean.DownloadBean
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.bean.FunctionBean
import com.lannezo.tpgszh.bean.PollingsBean
import com.lannezo.tpgszh.bean.SdkBean
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.constant.SdkApiConfig
import com.lannezo.tpgszh.ui.view.VipDialog
import com.lannezo.tpgszh.utils.DownloadUtils
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.isNotNull
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request

import java.io.File

import org.json.JSONObject

class Img2PdfActivity : BasePayActivity() {
    /**
     * Raw JSON of the FileInfo read from the "file" extra, parsed into fileInfo.
     */
    private var string: String? = null
    /**
     * Chooses the thumbnail: the image itself when true, otherwise a file-type icon; the intent
     * value, defaulting to false, replaces this initial true.
     */
    private var isPhoto: Boolean = true
    /**
     * Assigned only inside the intent block; upload later reads its filePath, so it must be set
     * before the button is used.
     */
    private lateinit var fileInfo: FileInfo
    // 添加不同的标识
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload returns code 0; then identifies the server job for polling and
     * download.
     */
    private var fileKey = ""
    /**
     * Stays true until an upload succeeds; getData reads it to choose between uploading and
     * downloading.
     */
    private var isFile = true
    override fun initView() {
        setTop(SaveUtil.getSdkType().toString())
        intent?.let {
            string = it.getStringExtra("file")
            isPhoto = it.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)

            // Photos are loaded from their own path with a fallback drawable on error; other files
            // show the icon FileUtil picks for the path.
            if (isPhoto) {
                Glide.with(this@Img2PdfActivity).load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this@Img2PdfActivity)
                    .load(
                        FileUtil.getFileTypeImageId(
                            this@Img2PdfActivity,
                            fileInfo.filePath
                        )
                    )
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        // Read after the intent block, so it does not depend on whether an intent was present.
        handleType = SaveUtil.getSdkHandleType().toString()
        click(findViewById<Button>(R.id.download)) {
            // With a saved token, the three calls start one after another without waiting for each
            // other; without one, only getToken runs and the user must tap again.
            if (SaveUtil.getToken().isNotNull()) {
                payVersion()
                requestData()
                getData()
            } else {
                getToken()
            }
        }
    }

    /**
     * Posts the token, the fixed app_id 328 and the SDK type name to ApiConfig.function; the
     * returned FunctionBean status decides between asking for payment and continuing the
     * conversion.
     */
    fun getData() {
        var data = JSONObject()
        data.put("token", SaveUtil.getToken())
        data.put("app_id", 328)
        data.put("name", SaveUtil.getSdkType().toString())
        Logger.d("test", "getData++++++++++++ data:"+ data.toString())
        OkHttpUtils.getInstance().postJson(
            ApiConfig.function,
            data.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:"+ data.toString())
                    var resultBean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 means payment is required; any other status lets the conversion go
                    // ahead.
                    if (resultBean.status == 2) {
                        VipDialog(this@Img2PdfActivity)
                            .setPrice(resultBean.money)
                            .setOnClickListener(object : VipDialog.OnClickListener {
                                override fun onClick(id: String, dialog: Dialog) {
                                    // These base-class fields hold the level, price and a time of
                                    // 1 for the payment flow that the branches below start.
                                    mId = resultBean.level_id
                                    mMoney = resultBean.money
                                    mTime = 1
                                    // When pay_version is 2, a list of payment methods is shown;
                                    // otherwise the channels are requested along with config 0 for
                                    // "sand".
                                    if (pay_version == 2) {
                                        showPopListView()
                                    } else {
                                        requestChannel()
                                        requestConfig(0, "sand")
                                    }
                                    dialog.dismiss()
                                }

                            })
                            .show()
                    } else {
                        // The first allowed tap uploads; once an upload has succeeded, isFile is
                        // false and the stored fileKey is downloaded directly.
                        if (isFile) {
                            showLoadings()
                            upload()
                        } else {
                            download()
                        }
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:"+ meg)
                    showToastFailure(meg)
                }

            })
    }

    /**
     * Sends the file as a multipart upload named by its file name, with handle_type and an empty
     * option in the headers; a returned code of 0 starts polling.
     */
    private fun upload() {
        val file = File(fileInfo.filePath)
        val headMap: MutableMap<String, String> = HashMap()
        headMap["handle_type"] = handleType
        headMap["option"] = ""

        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload,headMap, file.name, file, object : OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                var uploadResult = Gson().fromJson(data.toString(), SdkBean::class.java)
                if (uploadResult.code == 0){
                    fileKey = uploadResult.data.file_key
                    // Changing the label here, together with isFile, lets a later tap resume at
                    // download if polling does not finish.
                    findViewById<Button>(R.id.download).text = "前往下载"
                    isFile = false
                    showLoadings("转换中")
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure(uploadResult.msg)
                }
            }

            override fun onError(meg: String?) {
                hideLoadings()
            }

        })
    }

    /**
     * Queries the job state by handle_type and file_key, reading only the first entry. State 3
     * starts download, states 1 and 4 send the same query again as soon as this reply arrives, and
     * any other state ends with a failure toast. For example, replies of 1, 4, 3 cost three
     * requests and then a download.
     */
    private fun getPollings(){
        var fileMap = HashMap<String, String>()
        fileMap["handle_type"] = handleType
        fileMap["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings,fileMap, object : OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                var uploadResult = Gson().fromJson(data.toString(), PollingsBean::class.java)
                if (uploadResult.data[0].state == 3){
                    download()
                }else if (uploadResult.data[0].state == 1 || uploadResult.data[0].state == 4){
                    getPollings()
                }else{
                    hideLoadings()
                    showToastFailure("转换失败")
                }

                Logger.d("test", "upload+++++++++++++++++ data:"+ data.toString())
            }

            // A network error stops the polling chain and hides the loading indicator without a
            // toast.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:"+ meg)
            }

        })
    }
    /**
     * Posts handle_type, file_key and token to ApiConfig.download; the returned DownloadBean
     * supplies oss_url and oss_name, and OkGo saves that URL into the download folder as oss_name.
     */
    private fun download() {
        var data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token",SaveUtil.getToken())
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                var bean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                // A null bean returns quietly, which leaves any loading indicator showing.
                if (bean == null){
                   return
                }
                // Called before the file transfer begins, so it runs even if the transfer later
                // fails.
                SaveUtil.setVipType()
                // The trailing slash matters because path + oss_name below forms the saved file's
                // full path.
                val path = Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                OkGo.get<File>(bean.data.oss_url).tag(this)
                    .execute(object : FileCallback(
                        path,
                        bean.data.oss_name
                    ) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                            Logger.d(TAG, "onStart: +++++++++++++")
                            showLoadings("下载中")
                        }

                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            var fileBase = bean.data.oss_name.substring(
                                0,
                                bean.data.oss_name.indexOf(".")
                            )
                            var targetPath =
                                Environment.getExternalStorageDirectory().path + "/lannezo/down/" + fileBase + "/"
                            // The next screen receives the saved file's FileInfo as JSON, the
                            // extension after the last dot as "type" (for example "report.pdf"
                            // gives "pdf"), and the remote URL as "path".
                            val intent = Intent(this@Img2PdfActivity, FileZipActivity::class.java)
                            intent.putExtra(
                                "file",
                                Gson().toJson(FileUtil.getFileInfoFromFile(File(path + bean.data.oss_name)))
                            )
                            intent.putExtra("type", bean.data.oss_name.substring(bean.data.oss_name.lastIndexOf(".") + 1))
                            intent.putExtra("path", bean.data.oss_url)
                            intent.putExtra("isPhoto", false)
                            startActivity(intent)
                            // Finishing means Back skips this screen once the result is shown.
                            finish()
                        }

                        // A failed transfer only hides the loading indicator; fileKey stays set,
                        // so tapping again retries the download.
                        override fun onError(response: Response<File>) {
                            Logger.d(TAG, "onError: +++++++++++++")
                            hideLoadings()
                        }

                        override fun downloadProgress(progress: Progress) {
                            Logger.d(TAG, "downloadProgress: +++++++++++++" + progress)
                        }
                    })
            }

            // A failed download request hides the loading indicator without showing the user any
            // message.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "支付数据 meg:"+ meg)
            }

        })
    }

    override fun initData() {
    }

    override fun start() {
    }

    /**
     * The base activity inflates this layout, which holds the file_name, file_size, file_icon and
     * download views used above.
     */
    override fun layoutId(): Int {
        return R.layout.activity_file_show
    }
}
