/*
 * Runs the page-rotation flow for one file: it reads the file's details from the intent as JSON,
 * lets the user pick a rotation angle, and sends the file to a conversion service. A tap on the
 * download button checks the token and then queries a function endpoint. If that endpoint reports
 * status 2, a purchase dialog opens. Otherwise the file is uploaded with the handle type and
 * angle, and the service is polled by file key until the conversion finishes. The result is then
 * fetched into external storage and opened in FileZipActivity. The fields num, isFile and fileKey
 * carry state between these steps, and the upload has to run first because it is the only step
 * that sets fileKey.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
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
import kotlinx.android.synthetic.main.activity_file_rotate.*
import org.json.JSONObject

/**
 * 按页旋转
 */
class PDFRotateActivity : BasePayActivity() {

    /**
     * Raw JSON of the FileInfo taken from the "file" intent extra.
     */
    private var string: String? = null
    /**
     * Set only when initView finds an intent; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Picks how the icon loads: true loads the file itself through Glide, false loads a type icon
     * chosen from the file path.
     */
    private var isPhoto: Boolean = true
    /**
     * The default is always replaced in initView by SaveUtil.sdkHandleType, so it never reaches a
     * request.
     */
    private var handleType: String = "pdf2cad"

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())

        val intent: Intent? = intent
        if (intent != null) {
            string = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            file_name.text = fileInfo.fileName
            file_size.text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(file_icon)
            } else Glide.with(this)
                .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                .fitCenter().into(file_icon)
        }
        // A null sdkHandleType turns into the text "null" here, because Kotlin's nullable toString
        // does that.
        handleType = SaveUtil.sdkHandleType.toString()
        download.click {
            if (isFile) {
                showLoading()
                upload()
            } else download()
        }
        if (intent != null) {
            string = intent.getStringExtra("file")
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            file_name.text = fileInfo.fileName
            file_size.text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(file_icon)
            } else Glide.with(this)
                .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                .fitCenter().into(file_icon)
        }
        handleType = SaveUtil.sdkHandleType.toString()
        download.click {
            // Without a saved token only getToken runs; with one, getData decides between the
            // purchase dialog and the upload.
            if (isNotNull(SaveUtil.token)) {
                payVersion()
                requestData()
                getData()
            } else getToken()
        }
        // Maps the checked tab to a rotation in degrees: tab1 gives 90, tab2 gives 270 and tab3
        // gives 180. Any other id leaves num unchanged, so it stays at 90 until a tab is picked.
        radio.setOnCheckedChangeListener { group, checkedId ->
            val count = group.childCount
            if (count > 0)
                for (i in 0 until count) {
                    val radbtn = group.getChildAt(i)
                    if (radbtn.id == checkedId) {
                        when (checkedId) {
                            R.id.tab1 -> num = 90
                            R.id.tab2 -> num = 270
                            R.id.tab3 -> num = 180
                        }
                    }
                }
        }
    }

    override fun start() {
    }

    /**
     * Sends the token, app id 328 and the SDK type name to the function endpoint, and uses the
     * status in the reply to decide what happens next.
     */
    fun getData() {
        val jsonObject = JSONObject()
        jsonObject.put("token", SaveUtil.token)
        jsonObject.put("app_id", 328)
        jsonObject.put("name", SaveUtil.sdkType.toString())
        Logger.d("test", "getData++++++++++++ data:$jsonObject")
        OkHttpUtils.instance.postJson(
            ApiConfig.function,
            jsonObject.toString(),
            object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:$data")
                    val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                    // Status 2 stops the conversion and offers a purchase at bean.money; any other
                    // status goes on to convert.
                    if (bean.status == 2) {
                        VipDialog(this@PDFRotateActivity)
                            .setPrice(bean.money).setOnClickListener(object : VipDialog.OnClickListener {
                                override fun onClick(id: String, dialog: Dialog) {
                                    // These values are copied into the base class's payment fields
                                    // before one of the base class's payment paths is chosen.
                                    mId = bean.level_id
                                    mMoney = bean.money
                                    mTime = 1
                                    // A pay_version of 2 shows the pop-up list; any other value
                                    // requests the channel and then the config with 0 and "sand".
                                    if (pay_version == 2)
                                        showPopListView()
                                    else {
                                        requestChannel()
                                        requestConfig(0, "sand")
                                    }
                                    dialog.dismiss()
                                }
                            }).show()
                    } else {
                        // The first pass uploads. Once an upload has succeeded, isFile is false,
                        // so later passes skip straight to download with the stored fileKey.
                        if (isFile) {
                            showLoadings()
                            upload()
                        } else download()
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:$meg")
                    showToastFailure(meg)
                }

            })
    }

    override fun layoutId(): Int {
        return R.layout.activity_file_rotate
    }

    override fun initData() {
    }

    /**
     * The rotation in degrees, sent to the service as data_format inside the "option" JSON.
     */
    private var num: Int = 90
    /**
     * True until an upload succeeds; after that, button taps lead to download instead of upload.
     */
    private var isFile: Boolean = true
    /**
     * Empty until the upload reply sets it; polling and download both identify the converted file
     * by this key.
     */
    private var fileKey: String = ""
    /**
     * Sends the file as a multipart upload with two parameters: handle_type, and option as a JSON
     * string. For example, with tab1 checked, option is {"data_format":90}.
     */
    private fun upload() {
        val file = File(fileInfo.filePath)
        val datas = JSONObject()
        datas.put("data_format", num)
        val params: HashMap<String, String> = HashMap()
        params["handle_type"] = handleType
        params["option"] = datas.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$params")
        Logger.d("test", "upload+++++++++++++++++ data:$datas")
        OkHttpUtils.instance.uploadFileHeader(
            SdkApiConfig.upload, params, file.name, file,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), SdkBean::class.java)
                    // Code 0 means the service accepted the file. The key is stored, the button
                    // text and the isFile flag change, and polling starts while the loading view
                    // stays up.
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
                }

                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++ meg:$meg")
                }
            })
    }

    /**
     * Asks for the state of the conversion for fileKey and reads only the first entry of the
     * returned data list.
     */
    private fun getPollings() {
        val params: HashMap<String, String> = HashMap()
        params["handle_type"] = handleType
        params["file_key"] = fileKey
        OkHttpUtils.instance.getFileJson(
            SdkApiConfig.getPollings,
            params,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                        // 3: done, 1/4: still converting, anything else: failed
                        if (bean.data[0].state == 3)
                            download()
                        else if (bean.data[0].state == 1 || bean.data[0].state == 4)
                            // States 1 and 4 start a new request as soon as each reply arrives,
                            // with no delay between requests.
                            getPollings()
                        else {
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
     * Posts the handle type, file key and token to the download endpoint. The reply names the
     * stored result (oss_name) and its URL (oss_url), and the file is then fetched with OkGo.
     */
    private fun download() {
        val jsonObject = JSONObject()
        jsonObject.put("handle_type", handleType)
        jsonObject.put("file_key", fileKey)
        jsonObject.put("token", SaveUtil.token)
        DownloadUtils.instance.postJson(
            ApiConfig.download,
            jsonObject.toString(),
            object : DownloadUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    // Runs before the reply is parsed, so it runs even when the body turns out to
                    // be null.
                    SaveUtil.setVipType()
                    val bean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                        ?: return
                    val destFileDir: String =
                        Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                    // oss_name comes from the server. For a name such as "../x.zip", the download
                    // would stop here and the loading view would be hidden.
                    if (!isInsideDir(destFileDir, bean.data.oss_name)) {
                        hideLoadings()
                        return
                    }
                    // Here, this is the anonymous DownloadUtils callback object, so cancelling the
                    // request by tag needs that same object.
                    OkGo.get<File>(bean.data.oss_url)
                        .tag(this)
                        .execute(object : FileCallback(destFileDir, bean.data.oss_name) {

                            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                                super.onStart(request)
                                Logger.d(TAG, "onStart: +++++++++++++")
                                showLoadings("下载中")
                            }

                            override fun onSuccess(response: Response<File>?) {
                                Logger.d(TAG, "onSuccess: +++++++++++++")
                                val fileName = bean.data.oss_name.substring(0, bean.data.oss_name.indexOf("."))
                                val path = Environment.getExternalStorageDirectory().path + "/lannezo/down/" +
                                        fileName + "/"
                                val intent = Intent(this@PDFRotateActivity, FileZipActivity::class.java)
                                intent.putExtra(
                                    "file",
                                    Gson().toJson(
                                        FileUtil.getFileInfoFromFile(
                                            File(destFileDir + bean.data.oss_name)
                                        )
                                    )
                                )
                                // The type is the text after the last dot. For example, "a.b.pdf"
                                // gives "pdf", and a name with no dot gives the whole name because
                                // lastIndexOf returns -1.
                                intent.putExtra(
                                    "type",
                                    bean.data.oss_name.substring(bean.data.oss_name.lastIndexOf(".") + 1)
                                )
                                // The next screen receives the remote URL as "path", not the local
                                // directory.
                                intent.putExtra("path", bean.data.oss_url)
                                intent.putExtra("isPhoto", false)
                                startActivity(intent)
                                // Closing this activity means Back from FileZipActivity does not
                                // return to the rotation screen.
                                finish()
                            }

                            // Only hides the loading view; isFile stays false, so the next tap
                            // repeats the download with the same key.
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
     * Both paths are made canonical, which resolves ".." and symbolic links, before the prefix is
     * compared. For example, with base /sdcard/lannezo/down and name "../evil", the target becomes
     * /sdcard/lannezo/evil and the result is false. The added separator stops a sibling such as
     * /sdcard/lannezo/down2 from passing the check.
     */
    private fun isInsideDir(dir: String, name: String): Boolean {
        val base = File(dir).canonicalFile
        val target = File(base, name).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

}
