/*
 * Shows the name, size and icon of one archive described by FileInfo JSON in the "file" extra,
 * then extracts it when the button is pressed. Extraction runs on a plain Thread into external
 * storage under lannezo/down/<name before the first dot>/, and UI changes return to the main
 * thread through runOnUiThread. On success the same folder path is handed to ZipShowActivity as
 * "path" and this screen finishes.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.ZipUtils
import com.lannezo.tpgszh.utils.click
import com.google.gson.Gson
import java.io.IOException

class ZipActivity : BaseActivity() {
    private var string:String ?= null

    private var isPhoto = true
    private lateinit var fileInfo:FileInfo
    private var handleType = "pdf2cad"
    private var fileKey = ""
    private var isFile = true
    override fun layoutId(): Int {
        return R.layout.activity_file_show
    }

    override fun initView() {
        setTop(SaveUtil.sdkType.toString())
        if (intent != null) {
            string = intent.getStringExtra("file")
            // Defaults to false, so a missing extra shows the file-type icon instead of loading
            // the file itself as an image.
            isPhoto = intent.getBooleanExtra("isPhoto", false)
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
            findViewById<TextView>(R.id.file_size).text =
                FileUtil.FormetFileSize(fileInfo.fileSize)
            if (isPhoto){
                Glide.with(this).load(fileInfo.filePath)
                    .error(R.drawable.image)
                    .into(findViewById<ImageView>(R.id.file_icon))
            }else{
                Glide.with(this).load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                    .fitCenter()
                    .into(findViewById<ImageView>(R.id.file_icon))
            }
        }
        handleType = SaveUtil.sdkHandleType.toString()
        // Cuts at the first dot: "maps.v2.zip" gives "maps". A name without a dot makes indexOf
        // return -1, and substring then throws.
        val substring = fileInfo.fileName!!.substring(0, fileInfo.fileName!!.indexOf("."))
        // Archives whose names share the part before the first dot extract into the same folder.
        val mPath = Environment.getExternalStorageDirectory().path + "/lannezo/down/" + substring + "/"
        findViewById<Button>(R.id.download).text = "开始解压"
        click(findViewById<Button>(R.id.download)) {
            if (isFile){
            showLoading("正在解压")
            // Extraction stays off the main thread, and every view change below is posted back
            // with runOnUiThread.
            Thread {
                try {
                    val filePath = fileInfo.filePath
                    // Only a true result from unzipFile moves on to ZipShowActivity.
                    if (ZipUtils.unzipFile(filePath!!, mPath)) runOnUiThread {
                        hideLoading()
                        findViewById<Button>(R.id.download).text = "解压完成"
                        val intent = Intent(this, ZipShowActivity::class.java)
                        intent.putExtra("path",mPath)
                        startActivity(intent)
                        // finish removes this screen, so going back from the listing skips it.
                        finish()
                    }
                } catch (e: IOException) {
                    runOnUiThread {
                        hideLoading()
                        findViewById<Button>(R.id.download).text = "解压出错"
                    }
                    e.printStackTrace()
                }
            }.start()
            }else{
                // Opens the listing for the same folder without extracting.
                val intent = Intent(this, ZipShowActivity::class.java)
                intent.putExtra("path",mPath)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun initData() {
    }

    override fun start() {
    }

}
