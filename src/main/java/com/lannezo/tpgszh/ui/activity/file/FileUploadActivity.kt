/*
 * Lets the user send one selected local file to a conversion service and then fetch the converted
 * result. initView reads the file description from the intent and builds the conversion options.
 * When a token exists, a click on the download button asks the function endpoint whether the
 * feature must be paid for; otherwise it goes on to upload or download. upload keeps the returned
 * file key and flips isFile, getPollings re-queries the conversion state until it ends, and
 * download saves the result under external storage and hands it to FileZipActivity. handleType,
 * fileKey, isFile and json are the state these steps share.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.util.Log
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
import kotlinx.android.synthetic.main.activity_file_show.*

import java.io.File
import java.util.HashMap

import org.json.JSONObject

class FileUploadActivity : BasePayActivity() {
    private var fileInfoJson: String? = null
    /**
     * Set only inside initView's intent block; the icon loading and upload read it, so it must be
     * filled before the first click.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Overwritten in initView from the "isPhoto" extra, which defaults to false there; it picks
     * between loading the file itself and loading a type icon.
     */
    private var isPhoto = true
    /**
     * Replaced in initView by SaveUtil.sdkHandleType, then sent as handle_type to the upload,
     * polling and download requests.
     */
    private var handleType = "pdf2cad"
    /**
     * Empty until an upload succeeds; polling and download identify the converted file only by
     * this key.
     */
    private var fileKey = ""
    /**
     * True until an upload succeeds; after that getData skips uploading and goes straight to
     * download.
     */
    private var isFile = true
    /**
     * Conversion options that setJson fills once, sent as the upload's option field.
     */
    private var json = JSONObject()
    override fun layoutId(): Int {
        return R.layout.activity_file_show
    }

    override fun start() {
    }

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        intent?.let {
            fileInfoJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            // The "file" extra is the FileInfo serialized as JSON, so Gson restores the same
            // object here.
            fileInfo = Gson().fromJson(fileInfoJson, FileInfo::class.java)
            file_name.text = fileInfo.fileName
            file_size.text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // A photo loads from its own path and falls back to R.drawable.image on error; any
            // other file shows the icon resource FileUtil.getFileTypeImageId picks for its path.
            if (isPhoto) Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(file_icon)
            else
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter().into(file_icon)
        }
        handleType = SaveUtil.sdkHandleType.toString()
        // With a token, the click calls payVersion, requestData and getData in that order, and
        // getData's callback decides between the VIP dialog, upload and download; without a token
        // only getToken runs.
        download.click {
            if (SaveUtil.token.isNotNull()) {
                payVersion()
                requestData()
                getData()
            } else {
                getToken()
            }

        }
        // Runs during initView, so the option object is ready before any upload can start.
        setJson()
    }

    override fun initData() {
    }

    /**
     * Posts the token, a fixed app_id and the SDK type name to ApiConfig.function; status 2 in the
     * reply means the feature must be bought first, and any other status continues the conversion.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 328)
        data.put("name", SaveUtil.sdkType.toString())
        // The log prints a copy parsed from the JSON text with token removed, so the request still
        // carries the token while the log does not.
        Logger.d("test", "getData++++++++++++ data:${JSONObject(data.toString()).apply { remove("token") }}")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:$data")
                val functionBean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                when (functionBean.status) {
                    2 -> {
                        VipDialog(this@FileUploadActivity).setPrice(functionBean.money).setOnClickListener(object : VipDialog.OnClickListener {
                            override fun onClick(id: String, dialog: Dialog) {
                                // Payment fields inherited from BasePayActivity are filled from
                                // the reply before either pay path starts; mTime is always 1 here.
                                mId = functionBean.level_id
                                mMoney = functionBean.money
                                mTime = 1
                                // pay_version 2 shows the pay method list; any other value
                                // requests the channel and config directly.
                                if (pay_version == 2) {
                                    showPopListView()
                                } else {
                                    requestChannel()
                                    requestConfig(0, "sand")
                                }
                                dialog.dismiss()
                            }
                        }).show()

                    }
                    else ->
                        if (isFile) {
                            // isFile is still true before the first successful upload, so the
                            // loading indicator starts and the file is uploaded.
                            showLoadings()
                            upload()
                        } else {
                            // Reached once an upload has succeeded, so the stored fileKey is
                            // downloaded without uploading again.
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
     * Puts the one option each known handle type needs, then returns; for example "pdf2word" gives
     * {"data_format":"doc"} and "cad2pdf" gives {"color_type":"1"}. An unmatched type leaves json
     * empty, so option goes out as "{}".
     */
    private fun setJson() {
        when (SaveUtil.sdkHandleType.toString()) {
            "pdf2word" -> {
                json.put("data_format", "doc")
                return
            }
            "pdf2txt" -> {
                json.put("page_type", "all")
                return
            }
            "pdf2excel" -> {
                json.put("data_format", "xls")
                return
            }
            "pdf2ppt" -> {
                json.put("data_format", "ppt")
                return
            }
            "eb2pdf" -> {
                json.put("", "")
                return
            }
            "eb2word" -> {
                json.put("", "")
                return
            }
            "word2pdf" -> {
                json.put("page_type", "all")
                return
            }
            "pdf2html" -> {
                json.put("page_type", "all")
                return
            }
            "txt2pdf" -> {
                json.put("page_type", "all")
                return
            }
            "excel2pdf" -> {
                json.put("page_type", "all")
                return
            }
            "ppt2pdf" -> {
                json.put("page_type", "all")
                return
            }
            "wps2pdf" -> {
                json.put("page_type", "all")
                return
            }
            "eb2txt" -> {
                json.put("", "")
                return
            }
            "pdfextractimage" -> {
                json.put("data_format", "jpg")
                return
            }
            "cad2dwf" -> {
                json.put("", "")
                return
            }
            "cad2pdf" -> {
                json.put("color_type", "1")
                return
            }
            "xps2pdf" -> {
                json.put("page_type", "all")
                return
            }
            "pdf2cad" -> {
                json.put("data_format", "dwg")
                return
            }
        }

    }

    /**
     * Sends the file as a multipart upload with handle_type and option; the part's file name is
     * the last segment of the path.
     */
    private fun upload() {
        val file = File(fileInfo.filePath)
        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["option"] = json.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$data")
        Logger.d("test", "upload+++++++++++++++++ data:$json")
        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload, data, file.name, file, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val uploadBean = Gson().fromJson(data.toString(), SdkBean::class.java)
                // Code 0 means the upload was accepted: the key is kept, the button label changes,
                // isFile turns false and polling starts under a new loading message. Any other
                // code hides the loading and shows the server's msg.
                if (uploadBean.code == 0) {
                    fileKey = uploadBean.data.file_key
                    download.text = "前往下载"
                    isFile = false
                    showLoadings("转换中")
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure(uploadBean.msg)
                }
                Logger.d("test", "upload+++++++++++++++++:$data")
            }

            override fun onError(meg: String?) {
                // A network error only hides the loading; no toast is shown.
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++:$meg")
            }
        })
    }

    /**
     * Asks for the state of fileKey's conversion and reads only the first entry of data. For state
     * 1 or 4 the next request goes out as soon as the reply arrives, with no delay, so polling
     * repeats until the state is 3 or any other value.
     */
    private fun getPollings() {
        val data = HashMap<String, String>()
        data["handle_type"] = handleType
        data["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, data, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val pollingsBean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                Log.d(TAG, "onSuccess: +++++++++++++$data")
                // 3: finished, 1 and 4: still converting, anything else: failed
                when (pollingsBean.data[0].state) {
                    3 -> download()
                    4, 1 -> getPollings()
                    else -> {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }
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
     * Posts the key, type and token to ApiConfig.download to get oss_name and oss_url, then
     * fetches oss_url with OkGo into /lannezo/down/ under external storage.
     */
    private fun download() {
        val url = SdkApiConfig.download + "?file_key=$fileKey&handle_type=$handleType"
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                SaveUtil.setVipType()
                // If Gson yields null, the callback stops here and the loading indicator stays
                // shown.
                val downloadBean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                SaveUtil.setVipType()
                Log.d(TAG, "upload: ++++++++++++$data")
                Log.d(TAG, "upload: ++++++++++++$url")
                val destFileDir = Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                // File(...).name keeps only the last path segment, so "x/y/out.dwg" becomes
                // "out.dwg" and the file is saved directly in destFileDir. An empty name, "." or
                // ".." stops here with the loading hidden.
                val fileName = File(downloadBean.data.oss_name).name
                if (fileName.isEmpty() || fileName == "." || fileName == "..") {
                    hideLoadings()
                    return
                }
                Log.d(TAG, "upload: ++++++++++++${downloadBean.data.oss_url}")
                // Inside this callback, this is the HttpCallBack object, so that object is the tag
                // OkGo attaches to the request.
                OkGo.get<File>(downloadBean.data.oss_url).tag(this)
                        .execute(object : FileCallback(destFileDir, fileName) {
                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")
                                val path =
                                        Environment.getExternalStorageDirectory().path + "/lannezo/down/${downloadBean.data.oss_name.substring(0, downloadBean.data.oss_name.indexOf("."))}/"
                                val intent = Intent(this@FileUploadActivity, FileZipActivity::class.java)
                                // The next screen gets a FileInfo built from the saved file, the
                                // text after the last dot as type ("out.dwg" gives "dwg", and a
                                // name with no dot is passed whole), and the remote URL. finish()
                                // then removes this screen.
                                intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(destFileDir + fileName))))
                                intent.putExtra("type", downloadBean.data.oss_name.substring(downloadBean.data.oss_name.lastIndexOf(".") + 1))
                                intent.putExtra("path", downloadBean.data.oss_url)
                                intent.putExtra("isPhoto", false)
                                startActivity(intent)
                                finish()
                            }

                            override fun onError(response: Response<File>) {
                                Logger.d(TAG, "onError: +++++++++++++")
                                // A failed file fetch only hides the loading, with no message to
                                // the user.
                                hideLoadings()
                            }

                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                                Logger.d(TAG, "onStart: +++++++++++++")
                                // Replaces the conversion loading message once the file request
                                // starts.
                                showLoadings("下载中")
                            }

                            override fun downloadProgress(progress: Progress) {
                                Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                            }
                        })
            }

            override fun onError(meg: String?) {
                // A failed request for the download address hides the loading and only logs the
                // message.
                hideLoadings()
                Logger.d("test", "支付数据 meg:$meg")
            }
        })
    }
}
