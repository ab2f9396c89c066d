/*
 * Shows one chosen file and runs its server conversion to a DWG file, then hands the result to a
 * download screen. A button tap checks the token and posts to the function endpoint. A status of 2
 * opens a paid dialog. Otherwise the first tap uploads the file and polls the returned key until
 * the job ends, and later taps download directly. The shared fields fileKey and isFile carry
 * upload results into download, so the upload has to succeed before download is reached. The file
 * itself is fetched with OkGo and finished by PDF2CADDownloadCallback.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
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
import org.json.JSONObject
import java.io.File

class PDF2CADActivity : BasePayActivity() {

    /**
     * Starts true and is cleared only after an upload returns code 0, so later button taps skip
     * the upload and call download with the stored key.
     */
    private var isFile = true

    /**
     * The true default is always replaced in initView, where a missing isPhoto extra gives false.
     */
    private var isPhoto = true

    private lateinit var fileInfo:FileInfo

    private var fileJson        :String? = null

    /**
     * This default is replaced in initView by SaveUtil.getSdkHandleType(), and that value is sent
     * with the upload, polling and download requests.
     */
    private var handleType = "pdf2cad"

    /**
     * Stays empty until an upload succeeds; download sends whatever is stored here.
     */
    private var fileKey = ""

    override fun initData() {
    }

    override fun layoutId(): Int {
        return R.layout.activity_file_show
    }

    override fun start() {
    }

    override fun initView() {

        setTop(SaveUtil.getSdkType().toString())

        intent?.apply {
            fileJson = getStringExtra("file")
            // fileInfo is set only here, from the JSON in the "file" extra, so any later read
            // depends on this block having run.
            fileInfo = Gson().fromJson(fileJson, FileInfo::class.java)
            isPhoto = getBooleanExtra("isPhoto", false)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // Photos load their own path with a fallback drawable, while other files show an icon
            // chosen from the file path.
            if (isPhoto) {
                Glide.with(this@PDF2CADActivity).load(fileInfo.filePath).error(R.drawable.image).into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this@PDF2CADActivity).load(FileUtil.getFileTypeImageId(this@PDF2CADActivity, fileInfo.filePath)).fitCenter().into(findViewById<ImageView>(R.id.file_icon))
            }
        }

        handleType = SaveUtil.getSdkHandleType().toString()

        // With a token, the base-class payVersion and requestData run before the permission check
        // in getData; without one, only getToken is called and the user must tap again.
        findViewById<Button>(R.id.download).click {
            if (SaveUtil.getToken().isNotNull()){
                payVersion()
                requestData()
                getData()
            }else{
                getToken()
            }
        }

    }

    fun getData(){
        val data = JSONObject()
        data.put("token", SaveUtil.getToken())
        data.put("app_id", 328)
        data.put("name", SaveUtil.getSdkType().toString())
        Logger.d("test", "getData++++++++++++ data:$data")
        OkHttpUtils.getInstance().postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test","getData+++++++++++ data:$data")
                val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                // Status 2 shows the VIP dialog priced with bean.money, and any other status goes
                // on to upload or download depending on isFile.
                if (bean.status == 2){
                    VipDialog(this@PDF2CADActivity).setPrice(bean.money).setOnClickListener(PDF2CADVipClickListener(this@PDF2CADActivity, bean)).show()
                }else{
                    if (isFile) {
                        // The loading shown here stays up through upload and polling and is hidden
                        // only on an error or a failed state.
                        showLoadings()
                        upload()
                    }else {
                        download()
                    }
                }
            }

            override fun onError(meg: String?) {
                Logger.d("test","getData+++++++++++++ meg:$meg")
                showToastFailure(meg)
            }
        })
    }

    private fun upload(){
        val file = File(fileInfo.filePath)
        val option = JSONObject()
        // The option field is a JSON string inside the form params, for example
        // {"data_format":"dwg"}.
        option.put("data_format","dwg")
        val params = HashMap<String, String>()
        params["handle_type"] = handleType
        params["option"] = option.toString()
        Logger.d("test", "upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test", "upload+++++++++++++++++ data:$params")
        Logger.d("test", "upload+++++++++++++++++ data:$option")
        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload,params,file.name,file, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), SdkBean::class.java)
                // On code 0 the key is kept and isFile is cleared before polling starts; any other
                // code hides the loading and shows the server's msg.
                if (bean.code == 0){
                    fileKey = bean.data.file_key
                    findViewById<Button>(R.id.download).text = "前往下载"
                    isFile = false
                    showLoadings("转换中")
                    getPollings()
                } else {
                    hideLoadings()
                    showToastFailure(bean.msg)
                }
                Logger.d("test","upload+++++++++++++++++:$data")
            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","upload+++++++++++++++++:$meg")
            }
        })
    }

    private fun getPollings(){
        val params = HashMap<String, String>()
        params["handle_type"] = handleType
        params["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings, params, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                // Only the first entry of data is checked: state 3 starts the download, states 1
                // and 4 send the same query again at once from this callback, and every other
                // state ends with a failure toast.
                if (bean.data[0].state == 3){
                    download()
                }else if (bean.data[0].state == 1 || bean.data[0].state == 4){
                    getPollings()
                }else{
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test","upload+++++++++++++++++ data:$data")
            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","upload+++++++++++++++++ meg:$meg")
            }

        })
    }

    private fun download(){
        val data = JSONObject()
        data.put("handle_type", handleType)
        data.put("file_key", fileKey)
        data.put("token", SaveUtil.getToken())
        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object : DownloadUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // If Gson returns null, the method returns and nothing further happens.
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java) ?: return
                SaveUtil.setVipType()
                // This folder must match the one PDF2CADDownloadCallback joins with oss_name to
                // find the saved file.
                val destFileDir =
                    Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                // OkGo writes the file at oss_url into destFileDir under oss_name, and the
                // callback then opens the next screen.
                OkGo.get<File>(bean.data.oss_url).tag(this)
                    .execute(PDF2CADDownloadCallback(this@PDF2CADActivity,bean,destFileDir, bean.data.oss_name))

            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","支付数据 meg:$meg")
            }
        })
    }
}
