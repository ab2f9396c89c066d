/*
 * Lists the files found under the folder passed as the "path" extra and opens a tapped one with a
 * viewer chosen by its extension. initView builds one FileInfo per path from
 * BooleanUtil.getFilesAllName through FileUtil.getFileInfoFromFile and hands the list to
 * ZipShowAdapter. It then registers the click listener: dwg, dxf and dwf go to
 * FileUtil.openFileByPath, and video extensions go to PlayVideoActivity. Images and pdf, or any
 * remaining extension when SaveUtil.qbSdk is set, go to WebViewActivity as FileInfo JSON, and
 * everything else goes to openFileByPath. forFile logs the children of a tree Uri.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.ui.activity.PlayVideoActivity
import com.lannezo.tpgszh.ui.adapter.ZipShowAdapter
import com.lannezo.tpgszh.utils.BooleanUtil
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.SaveUtil
import com.google.gson.Gson
import java.io.File

class ZipShowActivity : BaseActivity() {
    private lateinit var path:String
    override fun layoutId(): Int {
        return R.layout.activity_zip_show
    }


    private val mAdapter = ZipShowAdapter()
    /**
     * Filled once in initView, in the order the paths come back.
     */
    private val fileInfo = ArrayList<FileInfo>()
    override fun initView() {
        setTop("文件显示")
        if (intent != null) {
            // The string template turns a missing extra into the text "null".
            path = "${intent.getStringExtra("path")}"
            val fileName =
                BooleanUtil.getFilesAllName(path)
            if (fileName.isNotEmpty()) {
                for (i in fileName.indices) {
                    val fileInfoFromFile =
                        FileUtil.getFileInfoFromFile(File(fileName[i]))
                    fileInfo.add(fileInfoFromFile)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyList).adapter = mAdapter
        mAdapter.setList(fileInfo)
        findViewById<RecyclerView>(R.id.recyList).adapter = mAdapter
        mAdapter.setOnLayoutListener(object : ZipShowAdapter.OnLayoutListener{
            override fun onItemClick(pos: Int, view: View, item: FileInfo) {
                // Takes the text after the last dot and compares it case-sensitively: "clip.MP4"
                // yields "MP4", which misses the video list and falls to the branch below.
                val substring = item.fileName!!.substring(item.fileName!!.lastIndexOf(".") + 1)
                if (substring!="dwg"&&substring!="dxf"&&substring!="dwf"){
                    if (substring=="wmv"||substring=="avi"||substring=="mp4"||substring=="mov"||substring=="flv"
                        ||substring=="mkv"||substring=="m4v"){
                        startActivity(Intent(this@ZipShowActivity, PlayVideoActivity::class.java).apply {
                            putExtra("url",item.filePath)
                        })
                    }else {
                        //用腾讯打开
                        if (SaveUtil.qbSdk||substring=="jpg"||substring=="jpeg"||substring=="png"||substring=="gif"||substring=="bmp"||substring=="wmf"|| substring == "tif" || substring == "emf" || substring == "pdf") {
                            val intent =
                                Intent(this@ZipShowActivity, WebViewActivity::class.java)
                            // WebViewActivity parses this JSON back into FileInfo and needs
                            // filePath and fileName set.
                            intent.putExtra("file", Gson().toJson(item))
                            startActivity(intent)
                        } else {
                            FileUtil.openFileByPath(this@ZipShowActivity, item.filePath)
                        }
                    }
                }else{
                    FileUtil.openFileByPath(this@ZipShowActivity, item.filePath)
                }
            }

        })
    }

    //循环查找文件
    private fun forFile(mpath:Uri){
        // fromTreeUri can return null, and the safe call then yields a null list, so nothing is
        // logged.
        val mPath = DocumentFile.fromTreeUri(this, mpath)
        val listFiles = mPath?.listFiles()
        if (listFiles != null){
            for (mPath in listFiles) {
                Logger.d(TAG, "forFile: +++++++++++++"+mPath.uri)
            }
        }
    }


    override fun initData() {
    }

    override fun start() {
    }

}
