/*
 * Shows one file passed in by another screen and lets the user either unzip it or open it. The
 * caller supplies the file as FileInfo JSON, plus a path, a type and a photo flag. initView reads
 * these once into fields. The isFile field then picks what the single download button does. A zip
 * is unpacked on a worker thread into a folder named after the file, and the result is shown in
 * ZipShowActivity. Other files are routed by extension to a file opener, the video player or
 * WebViewActivity.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.content.Intent
import android.os.Environment
import android.view.View
import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.ui.activity.PlayVideoActivity
import com.lannezo.tpgszh.ui.view.ShareDialog
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.ZipUtils
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.toast
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_file_show.*
import java.io.IOException

class FileZipActivity : BaseActivity() {

    private lateinit var fileInfo: FileInfo

    private var string: String? = null

    /**
     * Button mode: 0 means unzip on tap, 1 means the folder is already unpacked, and 2 means
     * preview a file that is not a zip.
     */
    private var isFile = 0

    private var isPhoto = false

    private var handleType = "pdf2cad"

    private var path = "https://files.example/temp/sample.zip"

    /**
     * Target folder for unpacking, set only when type is "zip".
     */
    private var mPath: String = ""
    private var type = ""

    override fun layoutId(): Int = R.layout.activity_file_show

    override fun initData() {
    }

    override fun initView() {
        SaveUtil.sdkType.let { setTop(it.toString()) }

        intent?.let {
            string = it.getStringExtra("file")
            // The "path" and "type" extras are required; the !! makes the screen throw if either
            // is missing.
            path = it.getStringExtra("path")!!
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            isPhoto = it.getBooleanExtra("isPhoto", false)
            type = it.getStringExtra("type")!!
            if (type == "zip") {
                // The folder name is the text before the first dot of the file name, so
                // "report.v2.zip" unpacks to <root>/lannezo/down/report/.
                mPath = (Environment.getExternalStorageDirectory().path //获得根目录路径
                        + "/lannezo/down/" + fileInfo.fileName.substring(0, fileInfo.fileName.indexOf(".")) + "/")
                isFile = 0
                download.text = "开始解压"
            } else {
                isFile = 2
                download.text = "点击预览"
                if (isPhoto) {
                    Glide.with(this)
                            .load(fileInfo.filePath)
                            .error(R.drawable.image)
                            .into(file_icon)
                } else {
                    Glide.with(this)
                            .load(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
                            .fitCenter()
                            .into(file_icon)
                }
            }
            file_name.text = fileInfo.fileName
            file_size.text = FileUtil.FormetFileSize(fileInfo.fileSize)
        }

        handleType = SaveUtil.sdkHandleType.toString()
        share.visibility = View.VISIBLE
        download.click() {
            if (isFile == 0) {
                showLoading("正在解压")
                // Unzipping runs off the main thread, so every view change is posted back with
                // runOnUiThread.
                Thread {
                    try {
                        // The UI update and navigation run only when unzipFile returns true.
                        if (ZipUtils.unzipFile(fileInfo.filePath, mPath)) runOnUiThread {
                            hideLoading()
                            toast(this@FileZipActivity, "解压完成")
                            download.text = "解压完成"
                            val intent = Intent(this@FileZipActivity, ZipShowActivity::class.java)
                            intent.putExtra("path",mPath)
                            startActivity(intent)
                            // isFile is set to 1 just before finish(), so a later tap would reopen
                            // the unpacked folder rather than unzip it again.
                            isFile = 1
                            finish()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        runOnUiThread {
                            hideLoading()
                            toast(this@FileZipActivity, "解压出错")
                            download.text = "解压出错"
                        }
                    }
                }.start()
            } else if (isFile == 1) {
                val intent = Intent(this@FileZipActivity, ZipShowActivity::class.java)
                intent.putExtra("path",mPath)
                startActivity(intent)
            } else if (isFile == 2) {
                // The extension is the text after the last dot, so "a.b.pdf" gives "pdf". The
                // matches below are case-sensitive, so "PDF" does not count as "pdf".
                val fileType = fileInfo.fileName.substring(fileInfo.fileName.lastIndexOf(".") + 1)
                if (fileType.equals("dwg") || fileType.equals("dxf") || fileType.equals("dwf")) {
                    FileUtil.openFileByPath(this@FileZipActivity, fileInfo.filePath)
                } else if (fileType.equals("wmv") || fileType.equals("avi") || fileType.equals("mp4") || fileType.equals("mov") || fileType.equals("flv") || fileType.equals("mkv") || fileType.equals("m4v")) {
                    val intent = Intent(this@FileZipActivity, PlayVideoActivity::class.java)
                    intent.putExtra("url", fileInfo.filePath)
                    startActivity(intent)
                } else if (SaveUtil.qbSdk || (fileType == "jpg" || fileType == "jpeg" || fileType == "png" || fileType == "gif" || fileType == "bmp" || fileType == "wmf" || fileType == "tif" || fileType == "emf" || fileType == "pdf")) {
                    val intent = Intent(this@FileZipActivity, WebViewActivity::class.java)
                    // The FileInfo is serialized back to JSON so WebViewActivity gets it in the
                    // same "file" extra format this screen received.
                    intent.putExtra("file", Gson().toJson(fileInfo))
                    startActivity(intent)
                } else {
                    FileUtil.openFileByPath(this@FileZipActivity, fileInfo.filePath)
                }
            }
        }

        share.click() {
            // Shares the "path" extra together with the file's name and local path.
            ShareDialog(this@FileZipActivity).builder(path, fileInfo.fileName, fileInfo.filePath, false).show()
        }
    }

    override fun start() {
    }

}
