/*
 * Lets the user send one file for CAD conversion and get the result back. initView parses the file
 * passed as JSON in the intent and shows its name, size and icon, and two radio groups set the
 * target version and format. Once a token exists, the download button calls getData. Its reply
 * either opens a VipDialog or continues with the conversion. The first pass runs upload, then
 * getPollings repeats while the server state is pending, and download fetches the result and
 * passes it on to FileZipActivity. isFile and fileKey carry state from one press of the button to
 * the next.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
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

class CadActivity : BasePayActivity() {
    private var string:String?= null
    private var isPhoto:Boolean = true
    /**
     * Set only in initView when an intent is present; the icon code and upload read it.
     */
    private lateinit var fileInfo:FileInfo
    /**
     * Sent as data_version in the upload option; stays 0 until a tab is picked, and tab n maps to
     * n minus 1.
     */
    private var version = 0
    /**
     * Replaced in initView by SaveUtil.sdkHandleType and sent as handle_type to upload, polling
     * and download.
     */
    private var handleType = "pdf2cad"
    /**
     * Key returned by a successful upload; polling and download identify the file by it, so it
     * must be set before either runs.
     */
    private var fileKey = ""
    /**
     * True until an upload succeeds; it decides whether getData's non-VIP branch uploads or
     * downloads.
     */
    private var isFile = true
    /**
     * Sent as data_format; the default "dwg" matches the format1 button.
     */
    private var format = "dwg"
    override fun layoutId(): Int {
       return R.layout.activity_cad
    }

    override fun start() {

    }

    override fun initView() {
        setTop(SaveUtil.sdkType.toString()+"")
        if (intent!=null){
            string = intent.getStringExtra("file")
            // Defaults to false, so a missing extra shows a file-type icon instead of loading the
            // path as an image.
            isPhoto = intent.getBooleanExtra("isPhoto",false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            val fileName = findViewById<TextView>(R.id.file_name)
            fileName.text = fileInfo.fileName
            val fileSize = findViewById<TextView>(R.id.file_size)
            fileSize.text = FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto) {
                Glide.with(this).load(fileInfo.filePath).error(R.drawable.image).into(
                    findViewById<ImageView>(R.id.file_icon)
                )
            }else{
                Glide.with(this).load(
                    FileUtil.getFileTypeImageId(this, fileInfo.filePath)
                ).fitCenter().into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        // Read outside the intent check, so it is set even when there is no intent.
        handleType = SaveUtil.sdkHandleType.toString()
        findViewById<Button>(R.id.download).click {
            // Without a token, a press only calls getToken, and the user has to press again to
            // start the conversion.
            if (SaveUtil.token.isNotNull()) {
                payVersion()
                requestData()
                getData()
            } else {
                getToken()
            }
        }
        // Each tab sets version to its number minus one; for example, tab5 gives 4. An id not
        // listed here leaves version unchanged.
        findViewById<MyRadioGroup>(R.id.radio)
            .setOnCheckedChangeListener { _, i ->
                when (i) {
                    R.id.tab1 -> {
                        version = 0
                    }
                    R.id.tab2 -> {
                        version = 1
                    }
                    R.id.tab3 -> {
                        version = 2
                    }
                    R.id.tab4 -> {
                        version = 3
                    }
                    R.id.tab5 -> {
                        version = 4
                    }
                    R.id.tab6 -> {
                        version = 5
                    }
                    R.id.tab7 -> {
                        version = 6
                    }
                    R.id.tab8 -> {
                        version = 7
                    }
                    R.id.tab9 -> {
                        version = 8
                    }
                    R.id.tab10 -> {
                        version = 9
                    }
                    R.id.tab11 -> {
                        version = 10
                    }
                    R.id.tab12 -> {
                        version = 11
                    }
                }
            }
        // Choosing dxf shows the "more" layout and dwg hides it; version is kept either way, so it
        // is still sent when dwg is chosen.
        findViewById<RadioGroup>(R.id.formatRG)
            .setOnCheckedChangeListener { _, i ->

                when (i) {
                    R.id.format1 -> {
                        format = "dwg"
                        findViewById<LinearLayout>(R.id.more).visibility = View.GONE
                    }
                    R.id.format2 -> {
                        format = "dxf"
                        findViewById<LinearLayout>(R.id.more).visibility = View.VISIBLE
                    }
                }
            }

    }

    override fun initData() {
    }

    fun getData(){
        // Request body for the function check: the token, a fixed app id and the sdk type as name.
        val data = JSONObject()
        data.put("token",SaveUtil.token)
        data.put("app_id", 328)
        data.put("name",SaveUtil.sdkType.toString())
        // the token is left out of the log
        Logger.d("test","getData++++++++++++ data:${JSONObject(data.toString()).apply { remove("token") }}")
        OkHttpUtils.getInstance().postJson(ApiConfig.function,data.toString(),object :OkHttpUtils.HttpCallBack{
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test","getData+++++++++++ data:$data")
                val bean = Gson().fromJson(data.toString(), FunctionBean::class.java)
                // A status of 2 opens a VipDialog at bean.money; any other status goes on with the
                // conversion.
                if (bean.status==2){
                   VipDialog(this@CadActivity).setPrice(bean.money)
                        .setOnClickListener(object :VipDialog.OnClickListener{
                            override fun onClick(id: String, dialog: Dialog) {
                                // Stores the level id, price and a time of 1, then chooses the
                                // payment path from pay_version.
                                mId = bean.level_id
                                mMoney = bean.money
                                mTime = 1
                                if (pay_version==2){
                                    showPopListView()
                                }else{
                                    requestChannel()
                                    requestConfig(0,
                                        "sand"
                                    )
                                }
                                dialog.dismiss()
                            }
                        }).show()
                }else{
                    // The first pass uploads. After a successful upload, isFile is false, so later
                    // passes go straight to download with the stored fileKey.
                    if (isFile){
                        showLoadings()
                        upload()
                    }else{
                        download()
                    }
                }

            }

            override fun onError(meg: String?) {
                Logger.d("test","getData+++++++++++++ meg:$meg")
                // Only shows a toast; no state changes, so pressing again repeats the check.
                showToastFailure(meg)
            }
        })
    }
    private fun upload(){
        val filePath = fileInfo.filePath
        val file = File(filePath)

        // The option goes as a JSON string inside a form field; for example, dxf with tab5 gives
        // {"data_format":"dxf","data_version":4}.
        val option = JSONObject()
        option.put("data_format",format)
        option.put("data_version",version)
        val data = HashMap<String,String>()
        data["handle_type"] = handleType
        data["option"] = option.toString()
        Logger.d("test","upload+++++++++++++++++ ${fileInfo.filePath}")
        Logger.d("test","upload+++++++++++++++++ data:$data")
        Logger.d("test","upload+++++++++++++++++ data:$option")
        OkHttpUtils.getInstance().uploadFileHeader(SdkApiConfig.upload,data,file.name,file,object :OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), SdkBean::class.java)
                // Code 0 saves the key and changes isFile and the button text so that a later
                // press downloads, then starts polling; any other code shows bean.msg.
                if (bean.code==0){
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
            // A network failure only hides the loader; isFile stays true, so the next press
            // uploads again.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","upload+++++++++++++++++:$meg")
            }
        })
    }
    private fun getPollings(){
        val data = HashMap<String,String>()
        data["handle_type"] = handleType
        data["file_key"] = fileKey
        OkHttpUtils.getInstance().getFileJson(SdkApiConfig.getPollings,data,object :OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                // Only the first entry's state is read: 3 starts the download, 1 or 4 sends
                // another poll straight from this callback, and any other state ends with a
                // failure toast.
                if (bean.data[0].state==3){
                    download()
                }else if (bean.data[0].state==1 || bean.data[0].state==4){
                    getPollings()
                }else{
                    hideLoadings()
                    showToastFailure("转换失败")
                }
                Logger.d("test","upload+++++++++++++++++ data:$data")
            }

            // A failed poll stops polling; fileKey and isFile stay set, so a later press still
            // reaches download.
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
        // The token goes in the body together with the file key and handle type.
        data.put("token", SaveUtil.token)
        DownloadUtils.getInstance().postJson(ApiConfig.download,data.toString(),object :DownloadUtils.HttpCallBack{
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // Called before the body is parsed, so it runs even when bean turns out null.
                SaveUtil.setVipType()
                val bean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                if (bean == null) return
                // The result is saved in this folder on external storage under the server's
                // oss_name.
                val ref = Environment.getExternalStorageDirectory().path + "/lannezo/down/"

                // Inside the anonymous callback, this is the DownloadUtils callback object, so the
                // request is tagged with it.
                OkGo.get<File>(bean.data.oss_url)
                    .tag(this)
                    .execute(object : FileCallback(ref, bean.data.oss_name) {
                        override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                            super.onStart(request)
                            Logger.d(TAG, "onStart: +++++++++++++")
                            showLoadings("下载中")
                        }
                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")
                            val name = bean.data.oss_name.substring(0,bean.data.oss_name.indexOf("."))
                            var out_dir = Environment.getExternalStorageDirectory().path + "/lannezo/down/" + name + "/"
                            val intent = Intent(this@CadActivity, FileZipActivity::class.java)
                            // The file info is rebuilt from the saved file at ref plus oss_name
                            // and sent as JSON under "file", the same key this activity reads.
                            intent.putExtra("file",Gson().toJson(FileUtil.getFileInfoFromFile(File(ref+bean.data.oss_name))))
                            // Type is the text after the last dot; for example, "plan.v2.dwg"
                            // gives "dwg".
                            intent.putExtra("type",bean.data.oss_name.substring(bean.data.oss_name.lastIndexOf(".")+1))
                            intent.putExtra("path",bean.data.oss_url)
                            intent.putExtra("isPhoto",false)
                            startActivity(intent)
                            // Finishing this activity means back does not return to the finished
                            // conversion.
                            finish()
                        }

                        // Hides the loader only; fileKey remains, so pressing again retries the
                        // download.
                        override fun onError(response: Response<File>) {
                            hideLoadings()
                            Logger.d(TAG, "onError: +++++++++++++")
                        }

                        override fun downloadProgress(progress: Progress) {
                            Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                        }
                    })
            }

            // A failed download request hides the loader and only logs; no toast is shown.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","支付数据 meg:$meg")
            }
        })
    }
}
