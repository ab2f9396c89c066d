/*
 * Takes a picture described by a JSON FileInfo extra and lets the user choose a quality
 * percentage. It then sends the picture to a conversion service, waits for the result, saves the
 * result to external storage and opens FileZipActivity on it. A tap on the download button runs
 * getData, which checks the user's status and either shows a payment dialog or continues. It
 * continues with upload on the first pass and with download once an upload has succeeded. upload
 * stores fileKey and clears isFile. getPollings then repeats until the job is done and hands over
 * to download, whose file transfer starts the next screen and finishes this one.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.widget.SeekBar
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
import kotlinx.android.synthetic.main.activity_file_compress.*
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class IMGCompressActivity : BasePayActivity() {

    /**
     * Raw JSON taken from the "file" extra; initView parses it into fileInfo.
     */
    private var fileJson: String? = null
    /**
     * Assigned only inside the intent check in initView, and upload reads it, so it must be parsed
     * before the button can start an upload.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Read from the "isPhoto" extra, which falls back to false when the extra is absent, replacing
     * the initial true.
     */
    private var isPhoto = true

    //    单文件处理工具select
    private var handleType = "pdf2cad"
    /**
     * Key returned by a successful upload. getPollings and download send it together with
     * handleType, and it stays empty until then.
     */
    private var fileKey = ""
    /**
     * Quality sent as data_quality in upload. It starts at 70 and is replaced by the seek bar's
     * progress on every change.
     */
    private var num = 70
    /**
     * Chooses getData's branch after the status check: true means no upload has succeeded yet.
     * upload sets it to false, so a later tap goes straight to download.
     */
    private var isFile = true

    override fun layoutId(): Int {
        return R.layout.activity_file_compress
    }

    override fun initView() {
        setTop(SaveUtil.getSdkType().toString())
        if (intent != null) {
            fileJson = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            file_name.text = fileInfo.fileName
            file_size.text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // Shows the picture from its path, with R.drawable.image shown if loading fails.
            Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(file_icon)
        }
        // Replaces the initial handleType before any request is made, so every request sends the
        // value kept by SaveUtil.
        handleType = SaveUtil.getSdkHandleType().toString()
        // Requests start only when a token is stored; without one, getToken runs and nothing else
        // happens on this tap.
        download.click {
            if (SaveUtil.getToken().isNotNull()) {
                payVersion()
                requestData()
                getData()
            } else {
                getToken()
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so changes made in code also update num and the label.
                num = progress
                seekTv.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Posts the token, app id 328 and the SDK type name to ApiConfig.function. The FunctionBean in
     * the reply decides between payment, upload and download.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.getToken())
        data.put("app_id", 328)
        data.put("name", SaveUtil.getSdkType().toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance()
            .postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 blocks processing and offers payment at bean.money instead; the
                    // file is neither uploaded nor downloaded on this tap.
                    if (bean.status == 2) {
                        val dialog = VipDialog(this@IMGCompressActivity)
                        dialog.setPrice(bean.money).setOnClickListener(object :
                            VipDialog.OnClickListener {
                            override fun onClick(id: String, dialog: Dialog) {
                                // Stores the level, price and a time of 1 in the inherited fields
                                // before either payment path runs. pay_version 2 opens the list
                                // popup; any other value calls requestChannel and requestConfig.
                                mId = bean.level_id
                                mMoney = bean.money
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
                    } else if (isFile) {
                        showLoadings()
                        upload()
                    } else {
                        download()
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$meg")
                    showToastFailure(meg)
                }
            })
    }

    /**
     * Sends the file with handle_type and an option JSON. With the seek bar at 45, option becomes
     * {"data_format":"jpg","data_quality":45}.
     */
    private fun upload() {
        val file = File(fileInfo.filePath)
        val option = JSONObject()
        option.put("data_format", "jpg")
        option.put("data_quality", num)
        val map: MutableMap<String?, String?> = HashMap()
        map["handle_type"] = handleType
        map["option"] = option.toString()
        Logger.d("test", "upload+++++++++++++++++ " + fileInfo.filePath)
        OkHttpUtils.getInstance()
            .uploadFileHeader(
                SdkApiConfig.upload,
                map,
                file.name,
                file,
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        val bean = Gson().fromJson(data.toString(), SdkBean::class.java)
                        // Code 0 means the service accepted the file. Its file_key is kept, the
                        // button text changes, isFile is cleared and polling starts under a new
                        // loading message.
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
                        Logger.d(
                            "test",
                            "upload+++++++++++++++++ data:$data"
                        )
                    }

                    // A transport error only hides the loading view and logs; no toast is shown.
                    override fun onError(meg: String?) {
                        hideLoadings()
                        Logger.d(
                            "test",
                            "upload+++++++++++++++++ meg:$meg"
                        )
                    }
                })
    }

    /**
     * Asks for the job state of fileKey under handleType and reacts inside its own callback.
     */
    private fun getPollings() {
        val map: MutableMap<String?, String?> = HashMap()
        map["handle_type"] = handleType
        map["file_key"] = fileKey
        OkHttpUtils.getInstance()
            .getFileJson(
                SdkApiConfig.getPollings,
                map,
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        val bean =
                            Gson().fromJson(data.toString(), PollingsBean::class.java)
                        // Only the first entry of data is examined. State 3 leads to download, and
                        // states 1 and 4 send the next poll at once, with no delay. Any other
                        // state ends with a failure toast.
                        if (bean.data[0].state == 3) {
                            download()
                        } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                            getPollings()
                        } else {
                            hideLoadings()
                            showToastFailure("转换失败")
                        }
                        Logger.d(
                            "test",
                            "upload+++++++++++++++++ data:$data"
                        )
                    }

                    override fun onError(meg: String?) {
                        hideLoadings()
                        Logger.d(
                            "test",
                            "upload+++++++++++++++++ meg:$meg"
                        )
                    }
                })
    }

    /**
     * Posts handle_type, file_key and token to ApiConfig.download. The reply's oss_url is then
     * fetched with OkGo into external storage.
     */
    private fun download() {
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.getToken())
        DownloadUtils.getInstance()
            .postJson(
                ApiConfig.download,
                data.toString(),
                object : DownloadUtils.HttpCallBack {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(data: JSONObject) {
                        val bean =
                            Gson().fromJson(data.toString(), DownloadBean::class.java)
                        // Stops here when Gson yields no bean, before any VIP flag or file
                        // transfer.
                        if (bean == null) return
                        // Marks the VIP type as soon as the download reply is parsed, before the
                        // file itself has arrived.
                        SaveUtil.setVipType()
                        val parentDir = Environment.getExternalStorageDirectory().path
                        val downFolder = "/lannezo/down/"
                        // Target folder is the external storage path followed by "/lannezo/down/".
                        val destFileDir = parentDir + downFolder
                        // Keeps only the last path segment, so an oss_name of "a/b/out.jpg" saves
                        // as "out.jpg".
                        val ossName = File(bean.data.oss_name).name
                        OkGo.get<Any>(bean.data.oss_url)
                            .tag(this)
                            .execute(object : FileCallback(destFileDir, ossName) {
                                override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                    super.onStart(request)
                                    Logger.d(TAG, "onStart: +++++++++++++")
                                    showLoadings("下载中")
                                }

                                override fun onSuccess(response: Response<File>?) {
                                    Logger.d(TAG, "onSuccess: +++++++++++++")
                                    // Text before the first dot: "out.jpg" gives "out".
                                    val filePath =
                                        ossName.substring(0,ossName.indexOf("."))
                                    val path = parentDir + downFolder + filePath + "/"
                                    val intent = Intent(
                                        this@IMGCompressActivity,
                                        FileZipActivity::class.java
                                    )
                                    // The "file" extra holds a FileInfo built from the saved file
                                    // at destFileDir plus ossName, in the same JSON form this
                                    // activity reads.
                                    intent.putExtra(
                                        "file",
                                        Gson().toJson(
                                            FileUtil.getFileInfoFromFile(
                                                File(
                                                    destFileDir + ossName
                                                )
                                            )
                                        )
                                    )
                                    // Text after the last dot: "out.jpg" gives "jpg". A name with
                                    // no dot gives index -1 + 1 = 0, so the whole name is used.
                                    val type =
                                        ossName.substring(ossName.lastIndexOf(".").plus(1))
                                    intent.putExtra(
                                        "type",
                                        type
                                    )
                                    // The "path" extra carries the remote URL, not the local file
                                    // path.
                                    intent.putExtra("path", bean.data.oss_url)
                                    intent.putExtra("isPhoto", true)
                                    startActivity(intent)
                                    // Closing this screen means Back from FileZipActivity does not
                                    // return to the compression form.
                                    finish()
                                }

                                // A failed file transfer only hides the loading view; fileKey and
                                // isFile stay as they are, so the next tap runs download again.
                                override fun onError(response: Response<File>) {
                                    Logger.d(TAG, "onError: +++++++++++++")
                                    hideLoadings()
                                }

                                // Progress is only logged; the loading view shows no percentage.
                                override fun downloadProgress(progress: Progress) {
                                    Logger.d(
                                        TAG,
                                        "downloadProgress: +++++++++++++$progress"
                                    )
                                }
                            })
                    }

                    // A failed request to ApiConfig.download hides the loading view and logs the
                    // message, with no toast.
                    override fun onError(meg: String?) {
                        hideLoadings()
                        Logger.d("test", "支付数据 meg:$meg")
                    }
                })
    }

    override fun initData() {
    }

    override fun start() {
    }
}
