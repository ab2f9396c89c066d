/*
 * Sends one local file, passed as JSON in the launching intent, to a remote conversion service,
 * then fetches the result and opens it. When the user taps the button, the code first checks for a
 * token, and getData then asks the server whether the feature may be used. A status of 2 opens a
 * paid VIP dialog; any other status lets the flow continue. The first pass uploads the file, keeps
 * the returned key and polls until the job ends. Download then asks for a result URL, saves that
 * file under external storage and hands it to FileZipActivity, while handleType, fileKey, format
 * and isFile carry state between these asynchronous callbacks.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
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
import com.lannezo.tpgszh.ui.view.MyRadioGroup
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
import java.util.HashMap
import org.json.JSONObject

/**
 * Holds the conversion state for one file and, when the server demands payment, uses
 * BasePayActivity's payment members (payVersion, pay_version, mId, mMoney, mTime).
 */
@Suppress("UNREACHABLE_CODE", "NULL_FOR_NONNULL_TYPE", "DEPRECATION")
class PDFActivity : BasePayActivity() {
    /**
     * Raw JSON of the chosen file as read from the "file" extra; it is parsed into fileInfo.
     */
    private var string: String? = null
    /**
     * Chooses how the icon loads: the file itself as an image, or a type icon looked up by path.
     * It starts true, but initView resets it from the extra, which defaults to false.
     */
    private var isPhoto = true
    /**
     * Assigned only inside the intent block of initView; upload reads its path, so it must be set
     * before the button is tapped.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Sent as handle_type with upload, polling and download; initView replaces this default with
     * SaveUtil.sdkHandleType.
     */
    private var handleType = "pdf2cad"
    /**
     * Stays empty until a successful upload stores the server's file_key; polling and download
     * identify the job by this key.
     */
    private var fileKey = ""
    /**
     * Becomes page_value in the upload options: "1" for the first tab, or the trimmed text of
     * etContent for the second.
     */
    private var format = "1"
    /**
     * True until an upload succeeds; after that, getData calls download instead of upload on the
     * next tap.
     */
    private var isFile = true

    override fun layoutId(): Int {
        return R.layout.activity_pdf
    }

    override fun start() {

    }

    override fun initView() {
        setTop("${SaveUtil.sdkType}")

        // Parses the file description and fills in the name, formatted size and icon; with no
        // intent, fileInfo stays unassigned.
        intent?.let {
            string = it.getStringExtra("file")
            isPhoto = it.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson<FileInfo>(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }

        handleType = "${SaveUtil.sdkHandleType}"

        // With a stored token, the tap runs the base class's payVersion and requestData and then
        // getData; without one, it calls getToken instead.
        findViewById<Button>(R.id.download).click {
            if (isNotNull(SaveUtil.token)) {
                payVersion()
                requestData()

                getData()
            } else {
                getToken()
            }

        }

        intent?.let {
            string = it.getStringExtra("file")
            isPhoto = it.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson<FileInfo>(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }

        handleType = "${SaveUtil.sdkHandleType}"

        findViewById<Button>(R.id.download).click {
            if (isNotNull(SaveUtil.token)) {
                payVersion()
                requestData()

                getData()
            } else {
                getToken()
            }

        }

        // Tracks the page option. tab1 fixes format to "1" and hides the text field; tab2 shows
        // the field and copies its current text, which may still be empty.
        findViewById<MyRadioGroup>(R.id.radio).setOnCheckedChangeListener { radioGroup, checkedId ->
            val childCount = radioGroup.childCount
            // Acts only when checkedId belongs to one of this group's direct children.
            for (i in 0 until childCount) {
                if (radioGroup.getChildAt(i).id == checkedId) {
                    when (checkedId) {
                        R.id.tab1 -> {
                            format = "1"
                            findViewById<EditText>(R.id.etContent).visibility = View.GONE
                        }
                        R.id.tab2 -> {
                            findViewById<EditText>(R.id.etContent).visibility = View.VISIBLE
                            var et = findViewById<android.widget.EditText>(R.id.etContent).editableText.toString()
                            format = et.trim()
                        }
                    } // 根据id取到当前选中的RadioButton

                }
            }
        }

    }

    /**
     * Asks the function endpoint whether this feature may be used with the current token; app_id
     * 328 and the sdkType name go with the request.
     */
    fun getData() {
        val jsonObject = JSONObject()
        jsonObject.put("token", SaveUtil.token)
        jsonObject.put("app_id", 328)
        jsonObject.put("name", "${SaveUtil.sdkType}")
        // Logs a copy of the request with the token removed, so the token does not reach the log
        // while the object that is sent still holds it.
        Logger.d("test", "getData" + "++++++++++++" + " data:" + JSONObject(jsonObject.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(ApiConfig.function, jsonObject.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData" + "+++++++++++" + " data:" + data)
                    val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 means payment is needed. The dialog shows bean.money, and its click
                    // stores the level, the price and a time of 1 for the base class before it
                    // picks a payment UI.
                    if (bean.status == 2) {
                        val vipDialog = VipDialog(this@PDFActivity)
                        vipDialog.setPrice(bean.money)
                            .setOnClickListener(object : VipDialog.OnClickListener {

                                override fun onClick(id: String, dialog: Dialog) {
                                    mId = bean.level_id
                                    mMoney = bean.money
                                    mTime = 1
                                    // A pay_version of 2 shows a list of payment options; any
                                    // other value requests the channel and the config with "sand".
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
                        // Any other status continues the job: the first tap uploads behind a
                        // loading view, and a tap after a finished upload downloads.
                        if (isFile) {
                            showLoadings()
                            upload()
                        } else {
                            download()
                        }
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData" + "+++++++++++++" + " meg:" + meg)
                    showToastFailure(meg)
                }
            })
    }

    /**
     * Uploads the file with handle_type and an option JSON such as
     * {"page_value":"1","page_type":"all"}, so every page is converted with the chosen format.
     */
    private fun upload() {
        val path = fileInfo.filePath
        val file = File(path)
        val data = JSONObject()
        // Reads the text field again when tab2 is checked, because format was copied at the moment
        // the tab was chosen and may be stale or empty.
        if (findViewById<MyRadioGroup>(R.id.radio).checkedRadioButtonId == R.id.tab2) format = findViewById<EditText>(R.id.etContent).text.toString().trim()
        data.put("page_value", format)
        data.put("page_type", "all")

        val params = HashMap<String, String>()
        params.put("handle_type", handleType)
        params.put("option", data.toString())

        Logger.d("test", "upload" + "+++++++++++++++++" + " ${fileInfo.filePath}")

        Logger.d("test", "upload" + "+++++++++++++++++" + " data:" + params)
        Logger.d("test", "upload" + "+++++++++++++++++" + " data:" + data)

        // The multipart request sends params as form fields and the file under its own name.
        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload,
            params, file.name, file, object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    var bean = Gson().fromJson<SdkBean>(data.toString(), SdkBean::class.java)
                    // Code 0 means success: the key is kept, isFile flips so later taps skip the
                    // upload, and polling starts under a new loading message. Other codes hide the
                    // loading view and show the server's message, while onError only hides the
                    // loading view.
                    if (bean.code == 0) {
                        fileKey = bean.data.file_key
                        findViewById<Button>(R.id.download).text = "前往下载"
                        isFile = false
                        showLoadings("转换中")
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure(bean.msg)
                    }
                    Logger.d("test", "upload" + "+++++++++++++++++:" + data)
                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload" + "+++++++++++++++++:" + meg)
                }
            })
    }

    /**
     * Checks the job's progress by file_key, looking only at the first entry of data.
     */
    private fun getPollings() {
        val params = HashMap<String, String>()
        params.put("handle_type", handleType)
        params.put("file_key", fileKey)
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, params,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                    // State 3 means done and starts the download. States 1 and 4 send another poll
                    // straight from the callback, with no wait in this code. Any other state ends
                    // with a failure toast.
                    if (bean.data[0].state == 3) {
                        download()
                    } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }

                    Logger.d("test", "upload" + "+++++++++++++++++" + " data:" + data)
                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload" + "+++++++++++++++++" + " meg:" + meg)
                }

            })
    }

    /**
     * Requests the result for the stored key and token, then saves the returned oss_url as
     * oss_name under /lannezo/down/ in external storage.
     */
    private fun download() {

        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)

        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object :
            DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // Runs before parsing, so it takes effect even when the body parses to null and
                // the method returns.
                SaveUtil.setVipType()
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                var path = Environment.getExternalStorageDirectory().path + "/lannezo" + "/down/"
                // FileCallback writes the file to path + oss_name; the request's tag is the
                // enclosing HttpCallBack object.
                OkGo.get<File>(bean.data.oss_url).tag(this).execute(object : FileCallback(path, bean.data.oss_name) {
                    override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                        super.onStart(request)
                        Logger.d(TAG, "onStart: " + "+++++++++++++")
                        showLoadings("下载中")

                    }

                    // Opens FileZipActivity with the saved file's info, its extension and the
                    // remote URL, then closes this screen.
                    override fun onSuccess(response: Response<File>?) {
                        Logger.d(TAG, "onSuccess: " + "+++++++++++++")
                        var name = bean.data.oss_name.substring(0, bean.data.oss_name.indexOf("."))
                        var outFileName = Environment.getExternalStorageDirectory().path + "/lannezo" + "/down/" + name + "/"
                        var intent = Intent(this@PDFActivity, FileZipActivity::class.java)
                        intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(path + bean.data.oss_name))))
                        // Takes the text after the last dot, so "out.zip" gives "zip"; a name with
                        // no dot gives the whole name, because lastIndexOf returns -1.
                        var type: String = bean.data.oss_name.substring(bean.data.oss_name.lastIndexOf(".") + 1)
                        intent.putExtra("type", type)
                        intent.putExtra("path",bean.data.oss_url)
                        intent.putExtra("isPhoto", false)
                        startActivity(intent)
                        finish()
                    }

                    // Only hides the loading view; no message is shown.
                    override fun onError(response: Response<File>) {
                        Logger.d(TAG, "onError: " + "+++++++++++++")
                        hideLoadings()
                    }

                    override fun downloadProgress(progress: Progress) {
                        Logger.d(TAG, "downloadProgress: " + "+++++++++++++" + progress)
                    }

                })
            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "支付数据" + " meg:" + meg)
            }
        })
    }

    override fun initData() {
    }

}
