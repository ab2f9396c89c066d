/*
 * Shows one chosen file's name, size and icon, and on the download button runs a server-side
 * conversion: an entitlement check, an upload, a status poll and then a fetch of the result, which
 * is saved locally and opened in FileZipActivity. The file's data comes from the intent's JSON
 * FileInfo and passes into upload(), which stores fileKey. getPollings() and download() then both
 * reuse fileKey and handleType. isFile lets a later button press skip the upload and go straight
 * to download(). The calls must run in the order getData, upload, getPollings, download.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.util.Log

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
import kotlinx.android.synthetic.main.activity_file_show.*

import java.io.File
import java.util.HashMap

import org.json.JSONObject

class PDFImgActivity : BasePayActivity() {
    /**
     * Raw JSON of the FileInfo taken from the "file" intent extra; it is parsed once in initView.
     */
    private var string: String? = null
    private lateinit var fileInfo: FileInfo
    /**
     * When true, Glide loads the file itself as the icon; when false, a file-type image is used.
     * initView overwrites it with the extra, which defaults to false.
     */
    private var isPhoto = true
    /**
     * Sent as handle_type to the upload, polling and download endpoints; initView replaces the
     * default with SaveUtil.sdkHandleType.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload returns code 0. Polling and download both send it, so they depend on
     * that upload having succeeded.
     */
    private var fileKey = ""
    /**
     * Stays true until an upload succeeds. getData reads it to choose between uploading and
     * downloading.
     */
    private var isFile = true
    override fun layoutId() = R.layout.activity_file_show
    override fun initData() {}
    override fun start() {}
    /**
     * fileInfo is only assigned when an intent is present; upload() and the icon code read it
     * later.
     */
    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.let {
            string = it.getStringExtra("file")
            isPhoto = it.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            file_name.text = fileInfo.fileName
            file_size.text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(file_icon)
            } else {
                val id: Int = FileUtil.getFileTypeImageId(this, fileInfo.filePath)
                Glide.with(this).load(id).fitCenter().into(file_icon)
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()

        // Without a token, only getToken runs and the user must press again. With a token,
        // payVersion, requestData and getData all start together, so pay_version, which the VIP
        // dialog reads later, holds whatever value it has when the user clicks.
        download.click {
            if (SaveUtil.token.isNotNull()) {
                payVersion()
                requestData()
                getData()

            } else {
                getToken()
            }
        }
    }

    /**
     * Posts the token, app_id and sdkType name to the function endpoint. A returned status of 2
     * opens the VIP purchase dialog with the returned price. Any other status continues the
     * conversion, and an error only shows a toast.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 328)
        data.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:$data")
                val functionBean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                if (functionBean.status == 2) {
                    VipDialog(this@PDFImgActivity).setPrice(functionBean.money)
                            .setOnClickListener(object : VipDialog.OnClickListener {
                                override fun onClick(id: String, dialog: Dialog) {
                                    // Stores the level id and price, with a time of 1, in the base
                                    // class's purchase fields before either payment path starts.
                                    // Then pay_version 2 shows the pay list; any other value
                                    // requests a channel and config.
                                    mId = functionBean.level_id
                                    mMoney = functionBean.money
                                    mTime = 1
                                    if (pay_version == 2) {
                                        showPopListView()
                                    } else {
                                        requestChannel()
                                        requestConfig(0, "sand")

                                    }
                                    dialog.dismiss()
                                }
                            }).show()
                } else {
                    // The first successful check uploads; once upload has cleared isFile, later
                    // checks go straight to download().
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
     * Sends the file as a multipart upload with handle_type and an option of
     * {"data_format":"jpg"}. A code of 0 stores file_key, relabels the button and starts polling.
     * Any other code hides the loader and shows the server message, while a network error only
     * hides the loader.
     */
    private fun upload() {
        val file = File(fileInfo.filePath)
        Logger.d("test", "upload+++++++++++++++++ data:${fileInfo.filePath}")
        val param = JSONObject()
        param.put("data_format", "jpg")
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["option"] = param.toString()
        Logger.d("test", "upload+++++++++++++++++ data:${file.name}")
        Logger.d("test", "upload+++++++++++++++++ data:$map")
        Logger.d("test", "upload+++++++++++++++++ data:$param")
        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload,
                map,
                file.name, file,
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        val bean = Gson().fromJson(data.toString(), SdkBean::class.java)
                        if (bean.code == 0) {
                            fileKey = bean.data.file_key
                            download.text = "前往下载"
                            isFile = false
                            showLoadings("转换中")
                            getPollings()

                        } else {
                            hideLoadings()
                            showToastFailure(bean.msg)
                        }
                        Logger.d("test", "upload+++++++++++++++++:$data")

                    }

                    override fun onError(meg: String?) {
                        hideLoadings()
                        Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                    }
                })

    }

    /**
     * Reads only the first entry of the returned list, so an empty data list throws here. State 3
     * moves on to download(). States 1 and 4 call this method again right away, with no wait and
     * no retry limit. Any other state ends with a failure toast.
     */
    private fun getPollings() {
        val map = HashMap<String, String>()
        map["handle_type"] = handleType
        map["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings,
                map,
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                        Log.d(TAG, "onSuccess: +++++++++++++$data")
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
     * Asks ApiConfig.download for the result's storage URL and name, posting handle_type, file_key
     * and token. The url string built next is only logged. SaveUtil.setVipType runs before the
     * file is fetched.
     */
    private fun download() {
        val url = SdkApiConfig.download + "?file_key=" + fileKey + "&handle_type=" + handleType
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)

        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                val downloadBean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                downloadBean ?: return
                SaveUtil.setVipType()
                Log.d(TAG, "upload: ++++++++++++" + data)
                Log.d(TAG, "upload: ++++++++++++" + url)
                // Every result is saved under lannezo/down on external storage.
                val path = Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                Log.d(TAG, "upload: ++++++++++++" + downloadBean.data.oss_url)
                // Stops before writing if oss_name would resolve outside the save directory. For
                // example, "../a.zip" resolves to the parent folder, so the loader is hidden and
                // nothing is fetched.
                if (!isInsideFolder(path, downloadBean.data.oss_name)) {
                    hideLoadings()
                    return
                }
                // FileCallback writes the fetched body to path plus oss_name and reports start,
                // progress, success and error on the overrides below.
                OkGo.get<File>(downloadBean.data.oss_url).tag(this).execute(object : FileCallback(path, downloadBean.data.oss_name) {
                    override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                        super.onStart(request)
                        Logger.d(TAG, "onStart: +++++++++++++")
                        showLoadings("下载中")
                    }

                    override fun onSuccess(response: Response<File>?) {
                        Logger.d(TAG, "onSuccess: +++++++++++++")
                        // Takes the text before the first dot; a name with no dot makes indexOf
                        // return -1 and this substring throws.
                        val next = downloadBean.data.oss_name.substring(0, downloadBean.data.oss_name.indexOf("."))
                        val unzipPath = Environment.getExternalStorageDirectory().path + "/lannezo/down/${next}/"
                        val intent = Intent(this@PDFImgActivity, FileZipActivity::class.java)
                        // Builds a FileInfo from the saved file for the next screen. "type" is the
                        // text after the last dot, so "out.tar.zip" gives "zip". finish() then
                        // removes this screen from the back stack.
                        val file = FileUtil.getFileInfoFromFile(File(path + downloadBean.data.oss_name))
                        intent.putExtra("file", Gson().toJson(file))
                        intent.putExtra("type", downloadBean.data.oss_name.substring(downloadBean.data.oss_name.lastIndexOf(".") + 1))
                        intent.putExtra("path", downloadBean.data.oss_url)
                        intent.putExtra("isPhoto", true)
                        startActivity(intent)
                        finish()
                    }

                    // A failed fetch only hides the loader; no message is shown.
                    override fun onError(response: Response<File>) {
                        Logger.d(TAG, "onError: +++++++++++++")
                        hideLoadings()
                    }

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
     * A null name counts as inside. Canonical paths resolve ".." and links before the compare, and
     * the trailing separator keeps a sibling folder from matching. For example, base
     * "/s/lannezo/down" with "a.zip" gives "/s/lannezo/down/a.zip", which passes, while a sibling
     * such as "/s/lannezo/downX/a" fails.
     */
    private fun isInsideFolder(base: String, name: String?): Boolean {
        if (name == null) return true
        val baseDir = File(base).canonicalFile
        val target = File(baseDir, name).canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }
}
