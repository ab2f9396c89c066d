/*
 * Lets the user pick one file of a chosen category and passes it to the matching processing
 * screen. The "file" extra read in initData picks the category. Once storage permission is
 * granted, getData fills the main list from MediaStore and initFileType scans the wx and qq
 * download folders by extension. Each of the three tabs has its own HomeAdapter and a
 * single-selection index starting at -1, and the search box filters all three lists. The download
 * button sends the selected item of the visible tab to the activity chosen in initClick, then
 * closes this screen.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.ui.adapter.HomeAdapter
import com.lannezo.tpgszh.utils.BooleanUtil
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.toast
import com.lannezo.tpgszh.utils.isNotNull
import com.lannezo.tpgszh.utils.click
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import kotlinx.android.synthetic.main.activity_file.*

import java.io.File

/**
 * Holds every list, adapter and selection index on the activity itself, so the tab, search and
 * download handlers share this state directly.
 */
class FileActivity : BaseActivity() {
    /**
     * Visible tab: 0 is the main list, 1 is wx and 2 is qq. Only the tab click handlers set it,
     * and the download click reads it to decide which selection index to use.
     */
    private var state: Int = 0
    /**
     * Category key from the "file" extra, such as "img" or "pdf". getData, initFileType and the
     * search filter all branch on it; when it is null or unknown, no data is loaded.
     */
    private var string: String? = null

    /**
     * Drops everything still queued on handler, so no message or callback reaches this activity
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Must run before the permission callback fires, because getData and initFileType read string
     * to decide what to load.
     */
    override fun initData() {
        if (intent != null) {
            string = intent!!.getStringExtra("file")
        }
    }

    //离线图片数据
    private val imageData = arrayListOf<FileInfo>()
    private val wordData = arrayListOf<FileInfo>()
    private val xlsData = arrayListOf<FileInfo>()
    private val pptData = arrayListOf<FileInfo>()
    private val pdfData = arrayListOf<FileInfo>()
    private val cadData = arrayListOf<FileInfo>()
    private val txtData = arrayListOf<FileInfo>()
    private val zipData = arrayListOf<FileInfo>()
    private val wpsData = arrayListOf<FileInfo>()
    private val xpsData = arrayListOf<FileInfo>()
    private val bookData = arrayListOf<FileInfo>()
    private val bookData2 = arrayListOf<FileInfo>()
    private val bookData3 = arrayListOf<FileInfo>()
    private val videoData = arrayListOf<FileInfo>()
    /**
     * Accumulates wx matches across every initFile call, one call per extension. The wx search
     * filter reads it as its unfiltered source.
     */
    private val wxData = arrayListOf<FileInfo>()
    /**
     * Same as wxData, but for the qq folders and the qq tab.
     */
    private val qqData = arrayListOf<FileInfo>()


    /**
     * Wires the three recyclers to their adapters, sets up tab switching, single selection, search
     * filtering and the download button, then requests storage permission. Loading only starts
     * inside that permission callback.
     */
    override fun initView() {
        setTop("文件选择")
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = mAdapter
        wxRV.layoutManager = LinearLayoutManager(this)
        wxRV.adapter = wxAdapter
        qqRV.layoutManager = LinearLayoutManager(this)
        qqRV.adapter = qqAdapter

        // Each tab shows only its own recycler and hides the other two with GONE. Its indicator
        // view becomes VISIBLE while the other indicators become INVISIBLE, so they keep their
        // layout space.
        all.click {
            state = 0
            recycler.visibility = View.VISIBLE
            wxRV.visibility = View.GONE
            qqRV.visibility = View.GONE
            allV.visibility = View.VISIBLE
            wxV.visibility = View.INVISIBLE
            qqV.visibility = View.INVISIBLE
        }
        wx.click {
            state = 1
            recycler.visibility = View.GONE
            wxRV.visibility = View.VISIBLE
            qqRV.visibility = View.GONE
            allV.visibility = View.INVISIBLE
            wxV.visibility = View.VISIBLE
            qqV.visibility = View.INVISIBLE
        }
        qq.click {
            state = 2
            recycler.visibility = View.GONE
            wxRV.visibility = View.GONE
            qqRV.visibility = View.VISIBLE
            allV.visibility = View.INVISIBLE
            wxV.visibility = View.INVISIBLE
            qqV.visibility = View.VISIBLE
        }

        // Keeps at most one item selected in the main list. For example, with num = 2, tapping
        // position 5 clears item 2, marks item 5 and sets num to 5. Tapping the already selected
        // item leaves it selected; it never toggles off.
        mAdapter.setOnItemClickListener(object : HomeAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: FileInfo, data: Boolean) {
                /**
                 *  之前所点击的位置以及当前所点击的位置
                 *  两者进行判断
                 *  当前位置并不等于-1
                 *  当之前的位置并不等于当前点击的位置时
                 *  表示之前有选中的文件并且当前选择的文件不是之前选择的
                 *  此时将之前选中的位置及元素重新更改选中状态
                 */

                if (num != -1) {
                    // num indexes the adapter's current data, so it is only valid while that list
                    // is unchanged. This is why the search handler resets it to -1 before swapping
                    // the list.
                    if (num != pos) {
                        mAdapter.data[num].isSelected = false
                        mAdapter.data[pos].isSelected = true
                    } else {
                        mAdapter.data[pos].isSelected = true
                    }
                } else {
                    mAdapter.data[pos].isSelected = true
                }
                //进行单选判断（初始=-1）
                num = pos
                mAdapter.notifyDataSetChanged()
            }
        })
        // Same single-selection rule as the main list, tracked separately in wxNum, so each tab
        // remembers its own choice.
        wxAdapter.setOnItemClickListener(object : HomeAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: FileInfo, data: Boolean) {
                /**
                 *  之前所点击的位置以及当前所点击的位置
                 *  两者进行判断
                 *  当前位置并不等于-1
                 *  当之前的位置并不等于当前点击的位置时
                 *  表示之前有选中的文件并且当前选择的文件不是之前选择的
                 *  此时将之前选中的位置及元素重新更改选中状态
                 */
                if (wxNum != -1) {
                    if (wxNum != pos) {
                        wxAdapter.data[wxNum].isSelected = false
                        wxAdapter.data[pos].isSelected = true
                    } else {
                        wxAdapter.data[pos].isSelected = true
                    }
                } else {
                    wxAdapter.data[pos].isSelected = true
                }
                //进行单选判断（初始=-1）
                wxNum = pos
                wxAdapter.notifyDataSetChanged()
            }
        })
        // Same single-selection rule again, tracked in qqNum for the qq tab.
        qqAdapter.setOnItemClickListener(object : HomeAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: FileInfo, data: Boolean) {

                /**
                 *  之前所点击的位置以及当前所点击的位置
                 *  两者进行判断
                 *  当前位置并不等于-1
                 *  当之前的位置并不等于当前点击的位置时
                 *  表示之前有选中的文件并且当前选择的文件不是之前选择的
                 *  此时将之前选中的位置及元素重新更改选中状态
                 */
                if (qqNum != -1) {
                    if (qqNum != pos) {
                        qqAdapter.data[qqNum].isSelected = false
                        qqAdapter.data[pos].isSelected = true
                    } else {
                        qqAdapter.data[pos].isSelected = true
                    }
                } else {
                    qqAdapter.data[pos].isSelected = true
                }
                //进行单选判断（初始=-1）
                qqNum = pos
                qqAdapter.notifyDataSetChanged()
            }
        })
        // Only onTextChanged does any work. It rebuilds all three filtered lists on every
        // keystroke, whichever tab is showing.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Each tab's selection is cleared and its index reset to -1 before its list is
            // replaced, because the old index would point into the previous list. For example,
            // selecting item 3 and then typing leaves nothing selected.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (num != -1) mAdapter.data[num].isSelected = false
                num = -1
                fileData.clear()
                // The unfiltered source is imageData for "img" and FileList for every other
                // category. Matching is a case-sensitive substring test on fileName, and an empty
                // query matches every entry, so clearing the box restores the full list.
                val all = if (string == "img") imageData else FileList
                for (i in all.indices) {
                    if (all[i].fileName.contains(s!!)) {
                        fileData.add(all[i])
                    }
                }
                // Binds the shared fileData list, which is cleared and refilled on each keystroke
                // rather than recreated.
                mAdapter.setList(fileData)
                if (wxNum != -1) wxAdapter.data[wxNum].isSelected = false
                wxNum = -1
                // The wx list filters wxData with the same substring rule and its own wxFileData
                // buffer.
                wxFileData.clear()
                for (i in wxData.indices) {
                    if (wxData[i].fileName.contains(s!!)) {
                        wxFileData.add(wxData[i])
                    }
                }
                wxAdapter.setList(wxFileData)
                if (qqNum != -1) qqAdapter.data[qqNum].isSelected = false
                qqNum = -1
                // The qq list filters qqData with the same substring rule into qqFileData.
                qqFileData.clear()
                for (i in qqData.indices) {
                    if (qqData[i].fileName.contains(s!!)) {
                        qqFileData.add(qqData[i])
                    }
                }
                qqAdapter.setList(qqFileData)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // When SaveUtil holds no token, getToken is called first. The handler then uses state to
        // pick the visible tab's index and shows a toast when nothing is selected there.
        download.click {
            if (!isNotNull(SaveUtil.getToken())) {
                getToken()
            }
            when (state) {
                0 -> {
                    if (num != -1) {
                        // Every call from here passes false, so the target screen always receives
                        // isPhoto = false from this button.
                        initClick(num, mAdapter.data[num], false)
                    } else {
                        toast(this, "请选择文件")
                    }
                }
                1 -> {
                    if (wxNum != -1) {
                        initClick(wxNum, wxAdapter.data[wxNum], false)
                    } else {
                        toast(this, "请选择文件")
                    }
                }
                2 -> {
                    if (qqNum != -1) {
                        initClick(qqNum, qqAdapter.data[qqNum], false)
                    } else {
                        toast(this, "请选择文件")
                    }
                }
            }
        }

        // Loading happens only in onGranted and only when every requested permission was granted.
        // getData runs before initFileType, and both run between showLoading and hideLoading.
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)//这个权限可以访问所有文件夹和数据
            .request(object : OnPermissionCallback {

                override fun onGranted(permissions: List<String>, all: Boolean) {
                    if (all) {
                        showLoading("正在加载中")
                        getData()
                        initFileType()
                        hideLoading()
                    }
                }

                // When the denial is permanent, the permission settings page is opened after the
                // toast. Otherwise only the toast is shown.
                override fun onDenied(permissions: List<String>, never: Boolean) {
                    if (never) {
                        toast(this@FileActivity, "请打开存储权限")
                        XXPermissions.startPermissionActivity(this@FileActivity, permissions)
                    } else {
                        toast(this@FileActivity, "请打开存储权限")
                    }
                }
            })
    }

    /**
     * wx files are collected from two roots. This older path sits directly under external storage,
     * while wxPath sits under that app's Android/data folder; initFile scans both.
     */
    var wxOldPath =
        Environment.getExternalStorageDirectory().path + "/tencent/micromsg/download/"
    var wxPath: String =
        Environment.getExternalStorageDirectory().path + "/Android/data/com.tencent.mm/MicroMsg/Download"
    /**
     * qq files likewise come from this older root and from qqPath under Android/data.
     */
    var qqOldPath =
        Environment.getExternalStorageDirectory().path + "/tencent/QQfile_recv"
    var qqPath: String =
        Environment.getExternalStorageDirectory().path + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"

    /**
     * Filtered view of the main list, rebuilt by the search handler from imageData or FileList.
     */
    private val fileData = arrayListOf<FileInfo>()
    private val wxFileData = arrayListOf<FileInfo>()
    private val qqFileData = arrayListOf<FileInfo>()
    /**
     * One adapter per tab. The selection listeners change the isSelected flags on each adapter's
     * data directly.
     */
    private var mAdapter: HomeAdapter = HomeAdapter()
    private var wxAdapter: HomeAdapter = HomeAdapter()
    private var qqAdapter: HomeAdapter = HomeAdapter()

    //当前点击的位置
    private var num = -1
    /**
     * Selection index for the qq tab; -1 means nothing is selected.
     */
    private var qqNum = -1
    /**
     * Selection index for the wx tab; -1 means nothing is selected.
     */
    private var wxNum = -1
    /**
     * The first when loads data and the second binds it. For example, "pdf" runs
     * getDocumentData(4), which appends to FileList, and then the main adapter is given FileList.
     * "img" fills imageData and also calls setBoolean(true) on the adapter. Any other key loads
     * and binds nothing.
     */
    fun getData() {
        if (string == null) return
        when (string) {
            "img" -> getImages()
            "word" -> getDocumentData(1)
            "xls" -> getDocumentData(2)
            "ppt" -> getDocumentData(3)
            "pdf" -> getDocumentData(4)
            "cad" -> getDocumentData(5)
            "txt" -> getDocumentData(6)
            "zip" -> getDocumentData(7)
            "wps" -> getDocumentData(8)
            "xps" -> getDocumentData(9)
            "book1" -> getDocumentData(10)
            "book2" -> getDocumentData(11)
            "book3" -> getDocumentData(12)
            "video" -> getDocumentData(13)
        }

        // Every document category binds the same FileList, because getDocumentData writes all of
        // them into that one list.
        when (string) {
            "img" -> {
                mAdapter.setList(imageData)
                mAdapter.setBoolean(true)
            }
            "word" -> mAdapter.setList(FileList)
            "xls" -> mAdapter.setList(FileList)
            "ppt" -> mAdapter.setList(FileList)
            "pdf" -> mAdapter.setList(FileList)
            "cad" -> mAdapter.setList(FileList)
            "txt" -> mAdapter.setList(FileList)
            "zip" -> mAdapter.setList(FileList)
            "wps" -> mAdapter.setList(FileList)
            "xps" -> mAdapter.setList(FileList)
            "book1" -> mAdapter.setList(FileList)
            "book2" -> mAdapter.setList(FileList)
            "book3" -> mAdapter.setList(FileList)
            "video" -> mAdapter.setList(FileList)
        }
    }

    /**
     * Maps the category to one or more extensions and calls initFile once for each. "img" and
     * "video" have no entry here, so their wx and qq tabs stay empty.
     */
    private fun initFileType() {
        when (string) {
            "word" -> {
                initFile("docx")
                initFile("doc")
            }
            "xls" -> {
                initFile("xls")
                initFile("xlsx")
            }
            "ppt" -> {
                initFile("ppt")
                initFile("pptx")
            }
            "pdf" -> {
                initFile("pdf")
            }
            "cad" -> {
                initFile("dwg")
                initFile("dxf")
            }
            "txt" -> {
                initFile("txt")
            }
            "zip" -> {
                initFile("zip")
            }
            "wps" -> {
                initFile("wps")
            }
            "xps" -> {
                initFile("xps")
            }
            "book1" -> {
                initFile("docx")
                initFile("pdf")
            }
            "book2" -> {
                initFile("txt")
                initFile("pdf")
            }
            "book3" -> {
                initFile("docx")
                initFile("txt")
            }
        }
    }

    /**
     * The parameter is an extension and shadows the string field inside this method. For each of
     * the two wx roots and the two qq roots, every returned path becomes a FileInfo appended to
     * wxData or qqData. Paths from the Android/data root are added before those from the older
     * root.
     */
    fun initFile(string: String) {
        var wxList = BooleanUtil.getFilesAllName(wxOldPath, string)
        var wxFileList = BooleanUtil.getFilesAllName(wxPath, string)
        // Either folder listing may be null; that root is then skipped.
        if (wxFileList != null) {
            for (i in 0..wxFileList.size - 1) {
                var wxFileInfo = FileUtil.getFileInfoFromFile(File(wxFileList[i]))
                wxData.add(wxFileInfo)
            }
        }
        if (wxList != null) {
            for (i in 0..wxList.size - 1) {
                var wxFileInfo = FileUtil.getFileInfoFromFile(File(wxList[i]))
                wxData.add(wxFileInfo)
            }
        }


        // Rebinds the growing list after every extension. After "docx" then "doc" for "word", the
        // wx tab shows the docx matches followed by the doc matches.
        wxAdapter.setList(wxData)

        var qqList = BooleanUtil.getFilesAllName(qqOldPath, string)
        var qqFileList = BooleanUtil.getFilesAllName(qqPath, string)
        if (qqFileList != null) {
            for (i in 0..qqFileList.size - 1) {
                var qqFileInfo = FileUtil.getFileInfoFromFile(File(qqFileList[i]))
                qqData.add(qqFileInfo)
            }
        }
        if (qqList != null) {
            for (i in 0..qqList.size - 1) {
                var qqFileInfo = FileUtil.getFileInfoFromFile(File(qqList[i]))
                qqData.add(qqFileInfo)
            }
        }


        qqAdapter.setList(qqData)
    }

    /**
     * Cleared in onDestroy.
     */
    private val handler: Handler = FileActivityHandler()
    /**
     * Assigned only by the when in initClick, immediately before it is used there.
     */
    private lateinit var intents: Intent

    /**
     * Picks the target screen from the label returned by SaveUtil.getSdkType(), and that label
     * must match one of the branches below. Many conversion labels share FileUploadActivity, while
     * the image, CAD, compress and other tools have their own screens.
     */
    fun initClick(pos: Int, item: FileInfo, data: Boolean) {
        when (SaveUtil.getSdkType().toString()) {
            "图片转PDF" -> {
                intents = Intent(this, Img2PdfActivity::class.java)
            }
            "Excel转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "PPT转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            // 转图片
            "Excel转图片" -> {
                intents = Intent(this, PDFImgActivity::class.java)
            }
            // 转图片
            "PPT转图片" -> {
                intents = Intent(this, PDFImgActivity::class.java)
            }
            // 转图片
            "Word转图片" -> {
                intents = Intent(this, PDFImgActivity::class.java)
            }
            "Word转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            // 转图片
            "PDF转图片" -> {
                intents = Intent(this, PDFImgActivity::class.java)
            }
            "PDF转Word" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "PDF转Excel" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "PDF转PPT" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "PDF转CAD" -> {
                intents = Intent(this, PDF2CADActivity::class.java)
            }
            "PDF转TXT" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "PDF转Html" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "电子书转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "PDF拆分" -> {
                intents = Intent(this, PDFActivity::class.java)
            }
            "PDF旋转" -> {
                intents = Intent(this, PDFRotateActivity::class.java)
            }
            "PDF压缩" -> {
                intents = Intent(this, PDFCompressActivity::class.java)
            }
            "电子书转Word" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "电子书转TXT" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "视频压缩" -> {
                intents = Intent(this, VideoCompressActivity::class.java)
            }
            "文件解压" -> {
                intents = Intent(this, ZipActivity::class.java)
            }
            "PDF图片获取" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "文档阅读" -> {
                intents = Intent(this, WebViewActivity::class.java)
            }
            //图片
            "图片格式转换" -> {
                intents = Intent(this, ImgShowActivity::class.java)
            }
            "图片压缩" -> {
                intents = Intent(this, IMGCompressActivity::class.java)
            }
            "CAD转DWF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "CAD转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            // 转图片
            "CAD转图片" -> {
                intents = Intent(this, Cad2ImgActivity::class.java)
            }
            "Word压缩", "PPT压缩" -> {
                intents = Intent(this, PDFCompressActivity::class.java)
            }
            "CAD版本转换" -> {
                intents = Intent(this, CadActivity::class.java)
            }
            "XPS转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "WPS转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
            "TXT转PDF" -> {
                intents = Intent(this, FileUploadActivity::class.java)
            }
        }
        // The selected FileInfo is serialized with Gson under "file", so the receiving screen must
        // parse it back from JSON. The data flag is passed on as "isPhoto".
        intents.putExtra("file", Gson().toJson(item))
        intents.putExtra("isPhoto", data)
        startActivity(intents)
        // This picker closes after launching the target, so going back from the target skips it.
        finish()
    }


    /**
     * Appends one FileInfo to imageData for every image MediaStore reports, newest modification
     * first. Only the DATA column, the file path, is used to build each entry.
     */
    fun getImages() {
        val projection = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME
        )
        val mImageCursor: Cursor? = contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, "date_modified  desc"
        )
        while (mImageCursor!!.moveToNext()) {
            val dataIndex: Int =
                mImageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            // The path is turned into a File and passed to FileUtil.getFileInfoFromFile, the same
            // conversion the document and folder scans use.
            val imagePath: String = mImageCursor.getString(dataIndex)
            val fileInfo = FileUtil.getFileInfoFromFile(File(imagePath))
            imageData.add(fileInfo)
        }
        mImageCursor.close()
    }

    /**
     * Walks dirFile recursively, skipping any subfolder whose name ends with "Android". Files
     * whose names end with one of the listed image extensions are appended to imageData. The
     * suffix test is case-sensitive, so "a.JPG" does not match.
     */
    fun DirAll(dirFile: File) {
        if (!dirFile.exists()) {
            return
        } else {
            for (file in dirFile.listFiles()) {
                if (file.isDirectory) {
                    //进行过滤 android文件夹
                    if (file.name.endsWith("Android")) continue

                    DirAll(file)
                } else {
                    if (file.name.endsWith(".jpg") || file.name.endsWith(".jpeg")
                        || file.name.endsWith(".bmp") || file.name.endsWith(".gif")
                        || file.name.endsWith(".png") || file.name.endsWith(".icon")
                        || file.name.endsWith(".emf") || file.name.endsWith(".tif")
                        || file.name.endsWith(".wmf")
                    ) {
                        // Joins folder and name without doubling the separator. For example,
                        // "/sdcard/" + "a.png" becomes "/sdcard/a.png", and "/sdcard/pics" becomes
                        // "/sdcard/pics/a.png".
                        if (dirFile.path.endsWith(File.separator)) {
                            val fileInfo =
                                FileUtil.getFileInfoFromFile(File(dirFile.path + file.name))
                            imageData.add(fileInfo)
                        } else {
                            val fileInfo =
                                FileUtil.getFileInfoFromFile(File(dirFile.path + File.separator + file.name))
                            imageData.add(fileInfo)
                        }
                    }
                }
            }
        }
    }

    var dirAllStrArr = arrayListOf<String>()//文件列表

    /**
     * Builds a LIKE filter on the file path for the numeric type passed by getData, queries the
     * external Files collection, and appends each qualifying row to FileList. For example, type 1
     * matches paths ending in ".doc" or ".docx"; types 10 to 12 pair two of docx, txt and pdf;
     * type 13 matches ".mp4".
     */
    fun getDocumentData(selectType: Int) {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATA
        )
        var where = when (selectType) {
            1 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.doc' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.docx')"
            2 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.xls' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.xlsx')"
            3 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.ppt' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.pptx')"
            4 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.pdf')"
            5 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.dwg' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.dxf')"
            6 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.txt')"
            7 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.zip')"
            8 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.wps')"
            9 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.xps')"
            10 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.docx' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.pdf')"
            11 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.txt' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.pdf')"
            12 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.txt' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.docx')"
            13 -> "(${MediaStore.Files.FileColumns.DATA} LIKE '%.mp4')"
            else -> ""
        }
        val cursor: Cursor = contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            where,
            null,
            null
        )!!
        // Only the path column is read. The other projected columns are requested but not used
        // here.
        val pathNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)

        while (cursor.moveToNext()) {
            val path: String = cursor.getString(
                pathNameIndex
            )
            val file = File(path)
            val fileInfo = FileUtil.getFileInfoFromFile(file)
            // Any entry whose fileSize is below 1024 is left out. With a size of 1023 the entry is
            // dropped, and with 1024 it is kept.
            if (fileInfo.fileSize < 1024) continue//跳过小于1KB的文件
            FileList.add(fileInfo)
        }
        cursor.close()
    }

    /**
     * Shared result list for every document category. getDocumentData appends to it, getData binds
     * it, and the search handler filters it.
     */
    private val FileList: ArrayList<FileInfo> = arrayListOf()
    /**
     * Layout holding the tab views, the three recyclers, the search box and the download button
     * referenced above.
     */
    override fun layoutId(): Int {
        return R.layout.activity_file
    }

    override fun start() {

    }

    private var PERMISSION_STATUS = 0
    private var permissionFlag = true

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results whose request code equals PERMISSION_STATUS are examined. A grant there
        // sets permissionFlag to true.
        if (requestCode == PERMISSION_STATUS) {
            if (grantResults.size > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                grantResults[4] == PackageManager.PERMISSION_GRANTED
            ) {
                permissionFlag = true
            }
        }
    }
}
