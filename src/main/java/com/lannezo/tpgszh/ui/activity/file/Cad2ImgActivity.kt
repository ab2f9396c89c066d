/*
 * Lets the user choose an output image format, colour mode, background and quality for a file
 * passed in through the intent, then runs a convert-and-download flow when the download button is
 * pressed. With a token set, getData asks the server about the function: status 2 opens a VIP
 * dialog, otherwise the first pass uploads the file with the chosen options and the second pass
 * downloads. upload stores the returned fileKey, clears isFile and starts getPollings, which keeps
 * querying until the job succeeds or fails, then calls download. download fetches a link, saves
 * the file under external storage with OkGo and hands it to FileZipActivity. The option fields,
 * fileKey and isFile are shared state between these steps, so their order matters.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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

/**
 * CAD生成图片
 */
class Cad2ImgActivity : BasePayActivity() {
    // 文件信息
    private lateinit var  fileInfo:FileInfo
    // 文件字符串
    private var string:String? = null
    // 是否是图片
    private var isPhoto = true
    // 操作类型
    private var handleType = "pdf2cad"
    // 文件key
    private var fileKey = ""
    //输出格式
    private var format = "jpg"
    // 是否是转文件
    private var isFile = true
    // 输出色彩
    private var colour = 1
    // 背景色 #000000 或  #FFFFFF，为空时使用输入框内容
    private var bg = "#FFFFFF"
    // 数据质量，默认100
    private var quality = 100

    override fun initData() {
    }

    override fun initView() {
        // The top bar title is the SDK type string kept in SaveUtil.
        setTop("${SaveUtil.sdkType}")

        if (intent != null) {
            // The "file" extra is a Gson JSON string of FileInfo; fileInfo is only assigned here,
            // and upload reads it later, so the activity needs this extra.
            string = intent.getStringExtra("file")
            // When the extra is missing isPhoto becomes false, even though the field itself starts
            // as true.
            isPhoto = intent.getBooleanExtra("isPhoto",false)
            fileInfo = Gson().fromJson(string,FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
            // Photos show the file itself, falling back to R.drawable.image if loading fails;
            // other files show an icon chosen by file type.
            if (isPhoto) {
                Glide.with(this)
                    .load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            } else {
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath)).fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }


        // This overwrites the initial "pdf2cad" before any request reads handleType, so every
        // upload, poll and download uses the SaveUtil value.
        handleType = "${SaveUtil.sdkHandleType}"

        // Without a token nothing else runs; getToken is called instead, and the user must press
        // again.
        findViewById<Button>(R.id.download).click {
            if (isNotNull(SaveUtil.token))
            {
                payVersion()

                requestData()

                getData()
            }else{
                getToken()
            }
        }

        // format stays "jpg" until a tab is checked; an id outside tab1 to tab8 leaves the last
        // value unchanged.
        findViewById<MyRadioGroup>(R.id.radio).setOnCheckedChangeListener { group, checkedId ->

            when (checkedId) {
                R.id.tab1 -> format ="jpg"
                R.id.tab2 -> format ="bmp"
                R.id.tab3 -> format ="jpeg"
                R.id.tab4 -> format ="png"
                R.id.tab5 -> format ="wmf"
                R.id.tab6 -> format ="tif"
                R.id.tab7 -> format ="emf"
                R.id.tab8 -> format = "gif"
            }
        }

        // colour is sent as color_type: colour1 gives 1, colour2 gives 0.
        findViewById<RadioGroup>(R.id.colourRG).setOnCheckedChangeListener { radioGroup, i ->

            when(i){
                R.id.colour1 -> colour = 1
                R.id.colour2 -> colour = 0
            }
        }
        // An empty bg does not mean no background; upload then reads the colour typed into
        // etContent.
        findViewById<RadioGroup>(R.id.backgroundRG).setOnCheckedChangeListener { radioGroup, i ->
            when(i){
                R.id.background1 -> bg = "#FFFFFF"
                R.id.background2 -> bg = "#000000"
                R.id.background3 -> bg = ""
            }
        }

        // quality is sent as data_quality: 100, 50 or 10 for the three buttons.
        findViewById<RadioGroup>(R.id.qualityRG).setOnCheckedChangeListener { radioGroup, i ->
            when(i){
                R.id.quality1 -> quality = 100
                R.id.quality2 -> quality = 50
                R.id.quality3 -> quality = 10
            }
        }
    }

    /**
     * Asks the function endpoint whether this feature may be used; the reply decides between the
     * VIP dialog, uploading and downloading.
     */
    fun getData() {
        val data = JSONObject()
        data.put("token",SaveUtil.token)
        data.put("app_id",328)
        data.put("name","${SaveUtil.sdkType}")
        Logger.d("test", "getData++++++++++++ name:${SaveUtil.sdkType}")
        OkHttpUtils.getInstance()
            .postJson(ApiConfig.function, data.toString(), object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getData+++++++++++ data:${data}")

                    var bean = Gson().fromJson(data.toString(),FunctionBean::class.java)
                    // Status 2 shows the VIP dialog with the returned price instead of converting;
                    // the listener receives the whole bean.
                    if (bean.status == 2 ){
                        VipDialog(this@Cad2ImgActivity)
                            .setPrice(bean.money)
                            .setOnClickListener(Cad2ImgVipClickListener(this@Cad2ImgActivity,bean))
                            .show()
                    }else{
                        // isFile is true until an upload succeeds, so the first allowed press
                        // uploads and a later one only downloads the result for the stored
                        // fileKey.
                        if (isFile){
                            showLoadings()
                            upload()
                        }else{
                            download()
                        }
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getData+++++++++++++ meg:${meg}")
                    showToastFailure(meg)
                }
            })
    }

    /**
     * Sends the file together with the conversion options and starts polling when the server
     * accepts it.
     */
    private fun upload() {

        val filePath = fileInfo.filePath
        val res = File(filePath)

        val options = JSONObject()
        //data_format 输出数据格式
        //color_type 颜色类型
        //color_value 背景色
        //data_quality 数据质量
        if (bg == "" ){
            var et = findViewById<EditText>(R.id.etContent).editableText.toString()
            bg = et.trim()
        }
        options.put("data_format", format)
        options.put("color_type", colour)
        options.put("color_value", bg)
        options.put("data_quality", quality)

        // Both fields go as strings: handle_type, and option holding the options JSON as text.
        val data = HashMap<String, String>()
        data["handle_type"] = "$handleType"
        data["option"] = options.toString()


        Logger.d("test", "upload+++++++++++++++++ " + fileInfo.filePath)
        Logger.d("test", "upload+++++++++++++++++ data:${data}")
        Logger.d("test", "upload+++++++++++++++++ data:${options}")



        OkHttpUtils.getInstance().uploadFileHeader(
            SdkApiConfig.upload,
            data,
            res.name,
            res,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    var bean = Gson().fromJson(data.toString(),SdkBean::class.java)

                    // A code of 0 means the upload was accepted; any other code hides the loading
                    // view and shows the server's msg.
                    if (bean.code == 0){
                        fileKey = bean.data.file_key
                        findViewById<Button>(R.id.download).text = "前往下载"
                        // Clearing isFile makes the button's next successful getData go to
                        // download, matching the new "前往下载" label.
                        isFile = false
                        showLoadings("转换中")
                        getPollings()
                    }else{
                        hideLoadings()
                        showToastFailure(bean.msg)
                    }
                    Logger.d("test", "upload+++++++++++++++++:" + data)
                }

                // A network failure only hides the loading view and logs; isFile stays true, so
                // pressing again uploads again.
                override fun onError(meg: String?) {
                    hideLoadings()
                    Logger.d("test", "upload+++++++++++++++++:" + meg)
                }

            })
    }

    /**
     * Asks for the conversion state of fileKey and reads only the first entry of the returned
     * list.
     */
    private fun getPollings() {

        val options = HashMap<String, String>()
        options["handle_type"] = "$handleType"
        options["file_key"] = "$fileKey"

        OkHttpUtils.getInstance().getFileJson(
            SdkApiConfig.getPollings,
            options,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    var bean = Gson().fromJson(data.toString(), PollingsBean::class.java)
                    // State 3 means finished and goes to download; states 1 and 4 call getPollings
                    // again right away with no delay; any other state shows "转换失败".
                    if (bean.data[0].state == 3) {
                        download()
                    } else if (bean.data[0].state == 1 || bean.data[0].state == 4) {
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
     * Asks the download endpoint for the stored link of fileKey, then saves that file locally.
     */
    private fun download() {
        val data = JSONObject()
        data.put("handle_type",handleType)
        data.put("file_key",fileKey)
        data.put("token",SaveUtil.token)

        DownloadUtils.getInstance().postJson(ApiConfig.download, data.toString(), object :
            DownloadUtils.HttpCallBack {

            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                // setVipType runs as soon as the request succeeds, before the reply is parsed.
                SaveUtil.setVipType()
                var bean = Gson().fromJson(data.toString(), DownloadBean::class.java)
                if (bean == null)return
                // Files are saved under /lannezo/down/ in external storage; ref ends with a slash
                // so ref+ossName is the full path.
                val ref = Environment.getExternalStorageDirectory().path + "/lannezo/down/"
                // Only the last path segment is kept, e.g. "a/b/out.zip" gives "out.zip".
                var ossName = File(bean.data.oss_name).name

                OkGo.get<File>(bean.data.oss_url)
                    .tag(this)
                    .execute(object : FileCallback(ref, ossName) {

                        override fun onStart(request: Request<File, out Request<*, *>>?) {
                            super.onStart(request)
                            Logger.d(TAG, "onStart: +++++++++++++")
                            showLoadings("下载中")
                        }

                        override fun onSuccess(response: Response<File>?) {
                            Logger.d(TAG, "onSuccess: +++++++++++++")

                            var unzipPath =
                                ossName.substring(0, ossName.indexOf(".")) // 解压路径
                            var path = Environment.getExternalStorageDirectory().path +
                                    "/lannezo/down/$unzipPath/" // 解压路径

                            val intent = Intent(this@Cad2ImgActivity, FileZipActivity::class.java)

                            // The next screen gets a FileInfo built from the saved file, as JSON
                            // in the same "file" form this activity reads.
                            intent.putExtra("file",Gson().toJson(FileUtil.getFileInfoFromFile(File(ref+ossName))))

                            // type is the text after the last dot, e.g. "out.zip" gives "zip";
                            // with no dot, lastIndexOf returns -1, so the whole name is passed.
                            intent.putExtra("type",ossName.substring(ossName.lastIndexOf(".")+1))
                            intent.putExtra("path",bean.data.oss_url)
                            intent.putExtra("isPhoto",true)
                            startActivity(intent)
                            // Finishing removes this screen, so pressing back from FileZipActivity
                            // does not come back here.
                            finish()
                        }

                        // A failed file transfer only hides the loading view; fileKey and isFile
                        // stay as they are, so another press tries the download again.
                        override fun onError(response: Response<File>) {
                            Logger.d(TAG, "onError: +++++++++++++")
                            hideLoadings()
                        }

                        override fun downloadProgress(progress: Progress) {
                            Logger.d(TAG, "downloadProgress: +++++++++++++$progress")
                        }

                    })
            }

            // If the link request fails, the loading view is hidden and the message is only
            // logged.
            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test", "支付数据 meg:$meg")
            }
        })
    }


    /**
     * The layout must contain every view id that initView and upload look up.
     */
    override fun layoutId(): Int = R.layout.activity_cad_img
    override fun start() {
    }
}
