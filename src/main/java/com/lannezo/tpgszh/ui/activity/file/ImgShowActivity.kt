/*
 * Shows one local image, lets the user choose a target format and runs a server-side conversion
 * that ends in a downloaded result. The download button calls getData, which either opens a paid
 * VIP dialog or moves on to the conversion steps. On first use upload sends the file and gets a
 * file key, then getPollings polls the conversion state until it reaches 3 and calls download.
 * download gets a storage URL and name and saves the file under the external-storage down folder,
 * then opens FileZipActivity with it. handleType, fileKey and isFile are shared by these callbacks
 * and carry the state between the steps.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BasePayActivity
import com.lannezo.tpgszh.bean.DownloadBean
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.bean.FormatBean
import com.lannezo.tpgszh.bean.FunctionBean
import com.lannezo.tpgszh.bean.PollingsBean
import com.lannezo.tpgszh.bean.SdkBean
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.constant.SdkApiConfig
import com.lannezo.tpgszh.ui.adapter.FormatAdapter
import com.lannezo.tpgszh.ui.view.MyRadioGroup
import com.lannezo.tpgszh.ui.view.VipDialog
import com.lannezo.tpgszh.utils.DownloadUtils
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.MyLayoutManager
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

class ImgShowActivity : BasePayActivity() {
    private lateinit var fileInfo: FileInfo

    private var string: String? = null
    private var isPhoto: Boolean = true
    /**
     * Server conversion type, sent to upload, polling and download. The default matches the first
     * radio button, so a request made before any choice converts to jpg.
     */
    private var handleType: String = "img2jpg"
    /**
     * Set only by a successful upload; polling and download send it back to identify the converted
     * file.
     */
    private var fileKey: String = ""
    /**
     * Labels shown by the format list; the radio group below, not this list, decides handleType.
     */
    private val pictureBeans = mutableListOf<FormatBean>()
    private val pictureAdapter = FormatAdapter()
    private var num = -1
    /**
     * True until an upload succeeds, so the first paid check uploads and later ones go straight to
     * download with the stored fileKey.
     */
    private var isFile = true
    override fun start() {


    }

    override fun layoutId(): Int {

        return R.layout.activity_img_show
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {

            // The file extra is JSON for a FileInfo; it supplies the name, the formatted size and
            // the preview path used below.
            string = intent.getStringExtra("file");
            isPhoto = intent.getBooleanExtra("isPhoto", false)

            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)

            Glide.with(this@ImgShowActivity)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))

        }
        // Cleared first so the four entries are not added twice if initView runs again.
        pictureBeans.clear()

        pictureBeans.add(FormatBean("jpg"))
        pictureBeans.add(FormatBean("png"))
        pictureBeans.add(FormatBean("bmp"))
        pictureBeans.add(FormatBean("icon"))
        val layoutManager: RecyclerView.LayoutManager = MyLayoutManager()
        layoutManager.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.imgRV).layoutManager = layoutManager
        pictureAdapter.setList(pictureBeans)
        pictureAdapter.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.imgRV).adapter = pictureAdapter

        // Maps each of the four radio ids to a handleType value; any other id leaves the current
        // value unchanged.
        findViewById<MyRadioGroup>(R.id.formatRG).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.format1 -> {
                    handleType = "img2jpg"
                }
                R.id.format2 -> {
                    handleType = "img2png"
                }
                R.id.format3 -> {
                    handleType = "img2bmp"
                }
                R.id.format4 -> {
                    handleType = "img2icon"
                }
                else -> {

                }
            }
        }

        // With a token it runs the pay setup and getData; without one it only asks for a token, so
        // the user has to tap again.
        findViewById<Button>(R.id.download).click {
            if (isNotNull(SaveUtil.token)) {
                payVersion()
                requestData()
                getData()

            } else {
                getToken()
            }
        }

    }

    override fun initData() {

    }

    /**
     * Asks the function endpoint whether this feature is allowed for the current token, app id 328
     * and sdk type, then branches on the status it returns.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token", SaveUtil.token)
        data.put("app_id", 328)
        data.put("name", SaveUtil.sdkType.toString())
        // The logged copy is rebuilt from the JSON text with the token removed, so the token
        // itself is not written to the log.
        Logger.d("test", "getData++++++++++++ data:" + JSONObject(data.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "getData+++++++++++ data:" + data)
                val bean = Gson().fromJson<FunctionBean>(data.toString(), FunctionBean::class.java)
                // Status 2 means the feature needs payment; any other status continues with upload
                // or download.
                if (bean.status == 2) {
                    val vipDialog = VipDialog(this@ImgShowActivity)
                    vipDialog.setPrice(bean.money).setOnClickListener(object : VipDialog.OnClickListener {
                        override fun onClick(id: String, dialog: Dialog) {

                            // These inherited fields hold the level id, the price and a count of 1
                            // for the payment flow that the dialog starts.
                            mId = bean.level_id
                            mMoney = bean.money
                            mTime = 1
                            // pay_version 2 shows the payment picker; any other value loads the
                            // channels and the config for "sand".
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
                    // isFile chooses the step: before a successful upload it uploads, and after
                    // one it downloads with the saved key.
                    if (isFile) {
                        showLoadings()
                        upload()
                    }else{
                        download()
                    }

                }


            }

            override fun onError(meg: String?) {
                Logger.d("test", "getData+++++++++++++ meg:" + meg)
                showToastFailure(meg)
            }

        })
    }

    /**
     * Uploads the chosen file as a multipart body with handle_type and an empty option, then
     * starts polling if the reply code is 0.
     */
    private fun upload() {
        val filePath = fileInfo.filePath
        val file = File(filePath)
        val mHashMap = HashMap<String, String>()
        mHashMap["handle_type"] = handleType
        mHashMap["option"] = ""
        Logger.d(TAG, "upload: ++++++++++++" + mHashMap)
        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload, mHashMap, file.name, file, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "upload+++++++++++++++++:" + data)
                val bean = Gson().fromJson<SdkBean>(data.toString(), SdkBean::class.java)
                if (bean.getCode() == 0) {
                    // On success the button text changes and isFile flips, so a later tap on the
                    // button goes to download.
                    fileKey = bean.getData().getFile_key()
                    findViewById<Button>(R.id.download).setText("前往下载")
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
                Logger.d("test", "upload+++++++++++++++++:" + meg)
            }

        })
    }
    /**
     * Asks the conversion state for the current fileKey and handleType, and calls itself again
     * from its own callback until the state leaves 1 or 4.
     */
    private fun getPollings() {
        val mHashMap = HashMap<String, String>()
        mHashMap["handle_type"] = handleType
        mHashMap["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, mHashMap, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson<PollingsBean>(data.toString(), PollingsBean::class.java)
                // state 3 is ready to download, 1 and 4 keep polling, anything else failed
                if (bean.data[0].state == 3) {
                    download()
                } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
                    // The next request starts as soon as this reply arrives, and the loading view
                    // stays up the whole time.
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure("转换失败")
                }

                Logger.d("test", "upload+++++++++++++++++ data:" + data)
            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "upload+++++++++++++++++ meg:" + meg)
            }

        })
    }
    /**
     * Gets the storage URL and file name for the converted file, then downloads it into the down
     * folder with OkGo.
     */
    private fun download() {
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // A reply that Gson turns into null ends here, and the loading view is left as it
                // is.
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                SaveUtil.setVipType()

                // Shared destination folder; the FileCallback writes the file to this folder under
                // oss_name.
                val destFileDir = Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                // The download only starts when oss_name resolves to a file inside destFileDir;
                // otherwise loading is hidden and nothing is written.
                if (!isInsideFolder(destFileDir, bean.data.oss_name)) {
                    hideLoadings()
                    return
                }
                // Tagged with the callback object, so OkGo can find or cancel the request by that
                // tag.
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
                                val ossFolderName = bean.data.oss_name.substring(0, bean.data.oss_name.indexOf("."))
                                val path = Environment.getExternalStorageDirectory().path + "/lannezo/down/" + ossFolderName + "/"

                                val intent = Intent(this@ImgShowActivity, FileZipActivity::class.java)
                                // Opens the saved file through its FileInfo as JSON. The type
                                // extra is the text after the last dot, so "abc.png" gives "png".
                                intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(destFileDir + bean.data.oss_name))))
                                intent.putExtra("type", bean.data.oss_name.substring(bean.data.oss_name.lastIndexOf(".") + 1))
                                intent.putExtra("path", bean.data.oss_url)
                                intent.putExtra("isPhoto", true)
                                startActivity(intent)
                                // Finishing removes this screen, so going back from
                                // FileZipActivity skips it.
                                finish()
                            }

                            override fun onError(response: Response<File>) {
                                Logger.d(TAG, "onError: +++++++++++++")

                                hideLoadings()
                            }

                            override fun downloadProgress(progress: Progress) {
                                Logger.d(TAG, "downloadProgress: +++++++++++++" + progress)

                            }
                        })

            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "支付数据 meg:" + meg)
            }
        })
    }

    /**
     * Resolves both paths to canonical form, which removes ".." parts and links, before comparing
     * them. Null or empty names return false.
     */
    private fun isInsideFolder(folder: String, name: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        val base = File(folder).canonicalFile
        val target = File(base, name).canonicalFile
        // The trailing separator needs the target to sit strictly below base. With base
        // /s/lannezo/down, "a.png" passes, "../x" resolves to /s/lannezo/x and fails, and "."
        // resolves to base itself and fails.
        return target.path.startsWith(base.path + File.separator)
    }
}
