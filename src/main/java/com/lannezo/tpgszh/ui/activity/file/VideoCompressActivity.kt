/*
 * Runs one file-conversion job for the file passed in the "file" intent extra: shows its details,
 * checks with the server whether the job needs payment, and otherwise uploads, polls and
 * downloads. The download button drives the flow; getData either opens the payment dialog or calls
 * upload (first press) or download (after an upload). upload stores fileKey and starts
 * getPollings, which re-polls until the job finishes and then calls download. download fetches the
 * result into the external "lannezo/down/" folder and hands it to FileZipActivity. The shared
 * fields handleType, fileKey and isFile carry the state between these steps.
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

class VideoCompressActivity : BasePayActivity() {
    /**
     * Raw JSON of the "file" extra as received; initView decodes it into fileInfo.
     */
    private var string: String? = null
    /**
     * Assigned only in initView, so upload and the UI bindings rely on initView having run with a
     * "file" extra present.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * The initial true is always overwritten in initView, where a missing "isPhoto" extra yields
     * false.
     */
    private var isPhoto = true
    /**
     * The literal is replaced in initView by SaveUtil's handle type and is then sent as
     * handle_type by upload, getPollings and download.
     */
    private var handleType = "pdf2cad"
    /**
     * Stays empty until an upload returns code 0, and is then reused by every polling and download
     * request.
     */
    private var fileKey = ""
    /**
     * True until an upload succeeds; afterwards a button press skips the upload and goes straight
     * to download.
     */
    private var isFile = true
    override fun start() {

    }

    override fun layoutId(): Int {
        return R.layout.activity_video_compress
    }

    override fun initView() {
        // The title uses the same SDK type string that getData sends as "name".
        setTop(SaveUtil.getSdkType().toString())
        intent?.apply {
            string = getStringExtra("file")
            isPhoto = getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // Photos show a thumbnail of the file itself, falling back to the generic image
            // drawable if loading fails; other files show an icon chosen by FileUtil from the
            // path.
            if (isPhoto) {
                Glide.with(this@VideoCompressActivity)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this@VideoCompressActivity)
                    .load(
                        FileUtil.getFileTypeImageId(
                            this@VideoCompressActivity,
                            fileInfo.filePath
                        )
                    )
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }

        handleType = SaveUtil.getSdkHandleType().toString()

        // Without a stored token, a press only requests one, and the user must press again to
        // start the job.
        findViewById<Button>(R.id.download).click {
            if (SaveUtil.getToken().isNotNull()) {
                payVersion()
                requestData()
                getData()
            } else {
                getToken()
            }
        }
    }

    override fun initData() {}

    /**
     * Asks the function endpoint whether this SDK type needs payment, then either shows the VIP
     * dialog or continues the job according to isFile.
     */
    fun getData() {
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("app_id", 328)
        json.put("name", SaveUtil.getSdkType().toString())
        Logger.d("test", "getData++++++++++++ data:$json")

        OkHttpUtils.getInstance().postJson(
            ApiConfig.function,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 means payment is required; any other status lets the job proceed at
                    // once.
                    if (bean.status==2) {
                        VipDialog(this@VideoCompressActivity).setPrice(bean.money)
                            .setOnClickListener(object : VipDialog.OnClickListener {
                                override fun onClick(id: String, dialog: Dialog) {
                                    // These base-class fields are filled before either payment
                                    // route runs, with mTime fixed at 1.
                                    mId = bean.level_id
                                    mMoney = bean.money
                                    mTime = 1
                                        // A pay_version of 2 opens the pop-up list; any other
                                        // value requests the channel and the config with the
                                        // arguments given here.
                                        if (pay_version == 2){
                                            showPopListView()
                                        }else{
                                            requestChannel()
                                            requestConfig(0, "sand")
                                        }
                                    dialog.dismiss()
                                }
                            }).show()
                    } else {
                        if (isFile) {
                            showLoadings()
                            upload()
                        } else {
                            download()
                        }
                    }

                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$meg")
                    showToastFailure(meg)
                }
            })
    }

    /**
     * Sends the file as a multipart upload along with handle_type and a JSON option string; on
     * code 0 it records the key and begins polling.
     */
    private fun upload() {
        val filePath = fileInfo.filePath
        val file = File(filePath)

        val option = JSONObject()
        // Requests mp4 output from the conversion.
        option.put("data_format", "mp4")


        val map: MutableMap<String, String> = HashMap()
        map["handle_type"] = handleType
        map["option"] = option.toString()

        OkHttpUtils.getInstance().uploadFileHeader(
            SdkApiConfig.upload, map, file.name, file,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), SdkBean::class.java)
                    if (bean.code == 0) {
                        fileKey = bean.data.file_key

                        // Relabels the button and clears isFile, so a later getData goes to
                        // download rather than uploading again.
                        findViewById<Button>(R.id.download).text = "前往下载"
                        isFile = false
                        showLoadings("转换中")
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure(bean.msg)
                    }

                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })

    }

    /**
     * Checks the job state for fileKey and reacts to the first entry of the returned data.
     */
    private fun getPollings() {
        val map: MutableMap<String, String> = HashMap()
        map["handle_type"] = handleType
        map["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, map,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                    // State 3 goes to download; states 1 and 4 poll again at once from inside the
                    // callback, keeping the loading dialog open; any other state ends with a
                    // failure toast.
                    if (bean.data[0].state == 3) {
                        download()
                    } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }
                    Logger.d("test", "upload+++++++++++++++++ data:$data")
                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })
    }

    /**
     * Requests the result's storage name and URL, then fetches the file with OkGo into the
     * external "lannezo/down/" folder.
     */
    private fun download() {

        val json = JSONObject()
        json.put("handle_type", handleType)
        json.put("file_key", fileKey)
        json.put("token", SaveUtil.getToken())
        Logger.d("test", "download+++++++++++++++++ $json")
        DownloadUtils.getInstance().postJson(
            ApiConfig.download, json.toString(),
            object : DownloadUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    // A null bean returns early without hiding the loading dialog.
                    val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                    // The VIP type is updated as soon as the server answers, before the file
                    // itself is fetched.
                    SaveUtil.setVipType()
                    val videoPath = Environment.getExternalStorageDirectory()
                        .path + "/lannezo/down/"
                    // Rejects a server-supplied name that is empty or would resolve outside the
                    // download folder, for example "../x.mp4".
                    if (!isInsideDir(videoPath, bean.data.oss_name)) {
                        hideLoadings()
                        return
                    }

                    // The request is tagged with the enclosing callback object, and FileCallback
                    // writes the file as videoPath plus oss_name.
                    OkGo.get<File>(bean.data.oss_url).tag(this)
                        .execute(object : FileCallback(videoPath, bean.data.oss_name) {

                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                                Logger.d(TAG, "onStart: +++++++++++++")
                                showLoadings("下载中")
                            }

                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")

                                // Cuts the name at its first dot: "clip.final.mp4" gives "clip".
                                val name = bean.data.oss_name.substring(
                                    0,
                                    bean.data.oss_name.indexOf(".")
                                )

                                val path = Environment.getExternalStorageDirectory()
                                    .path + "/lannezo/down/" + name + "/"

                                val intent = Intent(
                                    this@VideoCompressActivity,
                                    FileZipActivity::class.java
                                )
                                // The next screen gets FileInfo built from the saved local file,
                                // while "path" carries the remote URL.
                                intent.putExtra(
                                    "file",
                                    Gson().toJson(
                                        FileUtil.getFileInfoFromFile(File(videoPath + bean.data.oss_name))
                                    )
                                )
                                // Uses the text after the last dot as the type: "clip.final.mp4"
                                // gives "mp4".
                                intent.putExtra("type", bean.data.oss_name.substring(bean.data.oss_name.lastIndexOf(".") + 1))
                                intent.putExtra("path", bean.data.oss_url)
                                intent.putExtra("isPhoto", false)
                                startActivity(intent)
                                // Finishing here means Back from FileZipActivity does not return
                                // to this screen.
                                finish()
                            }

                            override fun onError(response: Response<File>) {
                                Logger.d(TAG, "onError: +++++++++++++")
                                hideLoadings()
                            }

                            // Progress is only logged, and the "下载中" dialog stays as set in
                            // onStart.
                            override fun downloadProgress(progress: Progress) {
                                Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                            }
                        })
                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "支付数据 meg:$meg")
                }
            })
    }

    /**
     * Returns true only when dir/name resolves, after canonicalising "..", ".", and links, to a
     * path under dir.
     */
    private fun isInsideDir(dir: String, name: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        // The trailing separator keeps a sibling such as ".../down2" from passing the prefix test
        // against ".../down".
        val base = File(dir).canonicalPath + File.separator
        return File(dir, name).canonicalPath.startsWith(base)
    }

}
