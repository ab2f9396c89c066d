/*
 * Shows a file passed in as JSON and lets the user pick a quality value with a seek bar. It then
 * runs a server-side conversion and opens the result. Pressing the button either fetches a token
 * or runs getData, whose reply either opens a payment dialog or starts the chain upload →
 * getPollings (repeated until a final state) → download. State is carried between passes by isFile
 * and fileKey: once an upload succeeds, isFile turns false and fileKey holds the server key, so a
 * later getData goes straight to download. The fetched file is saved under external storage and
 * handed to FileZipActivity, then this activity finishes.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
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
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class PDFCompressActivity : BasePayActivity() {
    /**
     * Raw JSON of the chosen file as read from the "file" extra; initView parses it into fileInfo.
     */
    private var string: String? = null
    /**
     * Chooses how the icon is loaded. When true, the file itself is loaded as an image; otherwise
     * a type icon comes from FileUtil. The intent value replaces the default, and its fallback is
     * false.
     */
    private var isPhoto: Boolean = true
    /**
     * Sent as handle_type by upload, getPollings and download; initView replaces the default with
     * SaveUtil.getSdkHandleType().
     */
    private var handleType: String = "pdf2cad"
    /**
     * Server key of the uploaded file, taken from the upload response and needed by polling and
     * download; it is empty until an upload succeeds.
     */
    private var fileKey: String = ""
    /**
     * Quality sent as data_quality on upload; it stays 70 until the seek bar reports a change.
     */
    private var num: Int = 70
    /**
     * Set only inside the intent check in initView, and upload reads filePath from it, so it must
     * be set before upload runs.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * True until an upload succeeds; getData then routes to download instead of uploading again.
     */
    private var isFile = true
    override fun layoutId(): Int {
        return R.layout.activity_file_compress
    }

    override fun initView() {
        setTop(SaveUtil.getSdkType().toString())
        if (null != intent) {
            string = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            // For images the file path itself is loaded, with R.drawable.image shown if loading
            // fails.
            if (isPhoto) {
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this)
                    .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.getSdkHandleType().toString()
        findViewById<Button>(R.id.download).click {
            // With a saved token, payVersion and requestData start before getData; only getData's
            // reply decides between the pay dialog and the conversion.
            if (isNotNull(SaveUtil.getToken())) {
                payVersion()
                requestData()
                getData()
            } else {
                getToken()
            }
        }
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // i is the new progress, e.g. dragging to 40 stores num = 40 and shows "40%".
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                num = i
                findViewById<TextView>(R.id.seekTv).text = "$i%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    override fun start() {}
    override fun initData() {}

    /**
     * Posts the token, app_id 328 and the sdk type name to ApiConfig.getFunction(); the returned
     * FunctionBean decides the next step.
     */
    @Throws(JSONException::class)
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.getToken())
        data.put("app_id", 328)
        data.put("name", SaveUtil.getSdkType().toString())
        // the token is left out of the log
        Logger.d("test", "getData++++++++++++ data:" + JSONObject(data.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(
            ApiConfig.getFunction(),
            data.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val functionBean = Gson().fromJson(
                        data.toString(),
                        FunctionBean::class.java
                    )
                    // Status 2 opens the pay dialog with the returned price; any other status goes
                    // on with the conversion.
                    if (functionBean.status == 2) {
                        VipDialog(this@PDFCompressActivity)
                            .setPrice(functionBean.money)
                            .setOnClickListener(object : VipDialog.OnClickListener {
                                override fun onClick(id: String, dialog: Dialog) {
                                    // These BasePayActivity fields are filled from the reply
                                    // before any payment call, with mTime fixed at 1.
                                    mId = functionBean.level_id
                                    mMoney = functionBean.money
                                    mTime = 1
                                    // pay_version 2 shows the list popup; any other value requests
                                    // the channel and then the config.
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
                        // First pass uploads under a loading indicator; after a successful upload
                        // isFile is false, so the next pass reuses fileKey and downloads.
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

    //上传
    private fun upload() {
        val filePath: String = fileInfo.filePath
        val file = File(filePath)
        val opData = JSONObject()
        // The option map value is this object as a string, e.g. num 70 gives {"data_quality":70}.
        opData.put("data_quality", num)
        val data: MutableMap<String, String> = HashMap()
        data["handle_type"] = handleType
        data["option"] = opData.toString()
        Logger.d("test", "upload+++++++++++++++++ " + fileInfo.filePath)
        Logger.d("test", "upload+++++++++++++++++ data:$data")
        Logger.d("test", "upload+++++++++++++++++ data:$opData")
        // The local file's name is sent as the upload file name alongside handle_type and option.
        OkHttpUtils.getInstance().uploadFileHeader(
            SdkApiConfig.getUpload(),
            data,
            file.name,
            file,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(datas: JSONObject) {
                    val sdkBean =
                        Gson().fromJson(datas.toString(), SdkBean::class.java)
                    // Code 0 is success; any other code hides the loading indicator and shows the
                    // server msg.
                    if (sdkBean.code == 0) {
                        fileKey = sdkBean.data.file_key
                        // The button label changes, and pressing it again runs getData, which now
                        // takes the download route.
                        findViewById<Button>(R.id.download).text = "前往下载"
                        isFile = false
                        // The indicator stays up through polling until download replaces it or a
                        // failure hides it.
                        showLoadings("转换中")
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure(sdkBean.msg)
                    }
                }

                // An upload error hides the indicator; the message is only logged.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++:$meg")
                }
            })
    }

    //获取轮询
    private fun getPollings() {
        // Asks for the conversion state of fileKey under the current handle type.
        val data: MutableMap<String, String> = HashMap()
        data["handle_type"] = handleType //当前文件所处的操作类型
        data["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(
            SdkApiConfig.getGetPollings(),
            data,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val pollingBean =
                        Gson().fromJson(data.toString(), PollingsBean::class.java)
                    // Only the first entry of data is read. State 3 leads to download, and states
                    // 1 and 4 poll again at once from the callback. Any other state hides the
                    // indicator and shows "转换失败".
                    if (pollingBean.data[0].state == 3) {
                        download()
                    } else if (pollingBean.data[0].state == 1 || pollingBean.data[0].state == 4) {
                        getPollings()
                    } else {
                        hideLoadings()
                        showToastFailure("转换失败")
                    }
                    Logger.d("test", "upload+++++++++++++++++ data:$data")
                }

                // A request error hides the indicator and stops polling.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })
    }

    //下载
    private fun download() {
        // Posts handle_type, file_key and token to ApiConfig.getDownload(); the reply gives
        // oss_url and oss_name for the actual file fetch.
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.getToken())
        DownloadUtils.getInstance().postJson(
            ApiConfig.getDownload(),
            data.toString(),
            object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    val downloadBean = Gson().fromJson(
                        data.toString(),
                        DownloadBean::class.java
                    )
                    // A null bean ends the flow here without touching the indicator.
                    if (null == downloadBean) {
                        return
                    }
                    //设置会员
                    SaveUtil.setVipType()
                    val destFileDir =
                        Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                    // Inside this object expression, this is the DownloadUtils callback, so that
                    // object is the OkGo tag; FileCallback writes oss_name into destFileDir.
                    OkGo.get<File>(downloadBean.data.oss_url).tag(this).execute(
                        object : FileCallback(destFileDir, downloadBean.data.oss_name) {
                            override fun onStart(request: Request<File?, out Request<Any?, Request<*, *>>?>?) {
                                super.onStart(request)
                                Logger.d(TAG, "onStart: +++++++++++++")
                                showLoadings("下载中")
                            }

                            override fun onSuccess(response: Response<File?>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")
                                val fileName =
                                    downloadBean.data.oss_name.substring(
                                        0,
                                        downloadBean.data.oss_name.indexOf(".")
                                    )
                                val path: String =
                                    Environment.getExternalStorageDirectory().path + "/lannezo/down/" + fileName + "/"
                                val intent =
                                    Intent(this@PDFCompressActivity, FileZipActivity::class.java)
                                // The file extra describes the saved copy at destFileDir +
                                // oss_name, the same place FileCallback wrote it.
                                intent.putExtra(
                                    "file",
                                    Gson().toJson(
                                        FileUtil.getFileInfoFromFile(
                                            File(
                                                destFileDir + downloadBean.data.oss_name
                                            )
                                        )
                                    )
                                )
                                // Type is the text after the last dot, e.g. "out.pdf" gives "pdf";
                                // a name with no dot gives the whole name, since -1 + 1 is 0.
                                intent.putExtra(
                                    "type",
                                    downloadBean.data.oss_name.substring(
                                        downloadBean.data.oss_name.lastIndexOf(".") + 1
                                    )
                                )
                                // The path extra carries the remote oss_url, not the local file.
                                intent.putExtra("path", downloadBean.data.oss_url)
                                intent.putExtra("isPhoto", false)
                                startActivity(intent)
                                // Finishing removes this screen, so going back from
                                // FileZipActivity skips it.
                                finish()
                            }

                            // A failed fetch hides the indicator and only logs; fileKey and isFile
                            // stay as they were.
                            override fun onError(response: Response<File?>) {
                                hideLoadings()
                                Logger.d(TAG, "onError: +++++++++++++")
                            }

                            override fun downloadProgress(progress: Progress) {
                                Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                            }
                        })
                }

                // A failed download request hides the indicator and logs the message.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "支付数据 meg:$meg")
                }
            })
    }
}
