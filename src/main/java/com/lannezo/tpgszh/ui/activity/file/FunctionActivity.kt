/*
 * Shows a two-pane tool picker: the left list holds eight category headers, and tapping one swaps
 * which prebuilt tool list the shared FunctionAdapter on the right displays. initData fills every
 * list, and initView hands the header list and the first tool list to the two RecyclerViews.
 * Tapping a tool needs a saved token, after which initClick uses the tool's label text as the
 * routing key. Most labels open FileActivity with a "file" extra naming a file kind. Image and
 * video tools first request permissions, open a one-item media picker and pass the picked file on
 * as JSON. Every tapped label is then stored through SaveUtil.setSdkType.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.Manifest
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.ui.activity.carw.GlideImageLoader
import com.lannezo.tpgszh.ui.activity.carw.myPhotoPickConfig
import com.lannezo.tpgszh.ui.adapter.FunctionAdapter
import com.lannezo.tpgszh.ui.adapter.ListAdapter
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.isNotNull
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.rain.crow.PhotoPick
import com.rain.crow.bean.MediaData
import java.io.File

/**
 * Holds all category and tool data in memory; nothing here is persisted except the token check and
 * the last chosen label handled through SaveUtil.
 */
class FunctionActivity : BaseActivity() {
    /**
     * Tools for the first category, and also the list the right pane shows when the screen opens.
     */
    private val recommendList = mutableListOf<PublicBean>()
    private val otherList = mutableListOf<PublicBean>()
    private val pdfList = mutableListOf<PublicBean>()
    private val fileList = mutableListOf<PublicBean>()
    private val ImgList = mutableListOf<PublicBean>()
    private val CadList = mutableListOf<PublicBean>()
    private val bookList = mutableListOf<PublicBean>()
    private val compressList = mutableListOf<PublicBean>()
    /**
     * Category headers for the left pane; their isSelected flags decide which header is
     * highlighted.
     */
    private val list = mutableListOf<PublicBean>()
    /**
     * One adapter serves every category; switching category replaces its data through setList
     * instead of attaching a new adapter.
     */
    private var recommendAdapter = FunctionAdapter()
    /**
     * Index of the highlighted header; it starts at 0 to match the first header, which is created
     * already selected.
     */
    private var num = 0
    /**
     * Path of the most recently picked media item, overwritten on each picker result.
     */
    private var path = ""
    /**
     * Assigned inside the picker callbacks just before use; as a lateinit property, reading it
     * before the first assignment would throw UninitializedPropertyAccessException.
     */
    private lateinit var intents: Intent


    override fun layoutId(): Int {
        return R.layout.activity_function
    }

    /**
     * The label strings built here are also routing keys: header labels must match the when in
     * initView and tool labels must match the branches in initClick, so any rename has to be made
     * in both places.
     */
    override fun initData() {
        // Only this header starts selected, which agrees with num = 0 and with recommendList being
        // loaded first.
        list.add(PublicBean("我常用", true))
        list.add(PublicBean("PDF转其他", false))
        list.add(PublicBean("其他转PDF", false))
        list.add(PublicBean("PDF处理", false))
        list.add(PublicBean("图片转换", false))
        list.add(PublicBean("文件压缩", false))
        list.add(PublicBean("CAD转换", false))
        list.add(PublicBean("电子书转换", false))

        // Several labels appear in more than one list, such as "PDF压缩" here and in compressList;
        // because routing goes by text, both entries reach the same initClick branch.
        recommendList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转CAD"))
        recommendList.add(PublicBean(R.drawable.home_bt_pdf, "PDF压缩"))
        recommendList.add(PublicBean(R.drawable.home_bt_img, "图片格式转换"))
        recommendList.add(PublicBean(R.drawable.home_bt_img, "图片压缩"))
        recommendList.add(PublicBean(R.drawable.home_bt_cad, "CAD转PDF"))

        otherList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转Word"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转图片"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转PPT"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转Excel"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转TXT"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf, "PDF转Html"))


        // Of this category, only "图片转PDF" goes through the media picker; the rest open
        // FileActivity.
        pdfList.add(PublicBean(R.drawable.home_bt_word, "Word转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_img, "图片转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_ppt, "PPT转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_xls, "Excel转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_txt, "TXT转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_xps, "XPS转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_doc, "WPS转PDF"))

        fileList.add(PublicBean(R.drawable.home_bt_pdf, "PDF拆分"))
        fileList.add(PublicBean(R.drawable.home_bt_zip, "文件解压"))
        fileList.add(PublicBean(R.drawable.home_bt_txt, "文档阅读"))
        fileList.add(PublicBean(R.drawable.home_bt_pdf, "PDF图片获取"))
        fileList.add(PublicBean(R.drawable.home_bt_pdf, "PDF旋转"))

        ImgList.add(PublicBean(R.drawable.home_bt_word, "Word转图片"))
        ImgList.add(PublicBean(R.drawable.home_bt_xls, "Excel转图片"))
        ImgList.add(PublicBean(R.drawable.home_bt_ppt, "PPT转图片"))
        ImgList.add(PublicBean(R.drawable.home_bt_img, "图片格式转换"))


        // "视频压缩" is the only tool that opens the picker in video mode and leads to
        // VideoCompressActivity.
        compressList.add(PublicBean(R.drawable.home_bt_ppt, "PPT压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_video, "视频压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_word, "Word压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_img, "图片压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_pdf, "PDF压缩"))

        CadList.add(PublicBean(R.drawable.home_bt_cad, "CAD转PDF"))
        CadList.add(PublicBean(R.drawable.home_bt_cad, "PDF转CAD"))
        CadList.add(PublicBean(R.drawable.home_bt_cad, "CAD转图片"))
        CadList.add(PublicBean(R.drawable.home_bt_cad, "CAD版本转换"))
        CadList.add(PublicBean(R.drawable.home_bt_cad, "CAD转DWF"))

        // Each e-book tool is routed to its own FileActivity kind, unlike the CAD tools, which
        // share one.
        bookList.add(PublicBean(R.drawable.home_bt_book, "电子书转TXT"))
        bookList.add(PublicBean(R.drawable.home_bt_book, "电子书转Word"))
        bookList.add(PublicBean(R.drawable.home_bt_book, "电子书转PDF"))
    }

    /**
     * Left empty; all setup happens in initData and initView.
     */
    override fun start() {

    }

    /**
     * Sets up both vertical RecyclerViews: the header list with ListAdapter and the tool list with
     * the shared FunctionAdapter.
     */
    override fun initView() {
        setTop("功能选择")
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        val mAdapter = ListAdapter()
        mAdapter.setList(list)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        mAdapter.setOnItemClickListener(object : ListAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: PublicBean, data: String) {
                // Worked example: with num = 0 and a tap on position 3, header 0 is cleared,
                // header 3 is set and num becomes 3; tapping 3 again only sets the same flag once
                // more.
                if (num == -1 || num == pos) {
                    list[pos].isSelected = true
                } else {
                    list[num].isSelected = false
                    list[pos].isSelected = true
                }
                num = pos
                // A full refresh is used because up to two header rows change at once.
                mAdapter.notifyDataSetChanged()
                // The header's label picks which tool list replaces the right pane's data; a label
                // with no branch leaves the pane as it was.
                when (data) {
                    "我常用" -> {
                        recommendAdapter.setList(recommendList)
                    }

                    "PDF转其他" -> {
                        recommendAdapter.setList(otherList)
                    }

                    "其他转PDF" -> {
                        recommendAdapter.setList(pdfList)
                    }

                    "文件压缩" -> {
                        recommendAdapter.setList(compressList)
                    }

                    "PDF处理" -> {
                        recommendAdapter.setList(fileList)
                    }

                    "图片转换" -> {
                        recommendAdapter.setList(ImgList)
                    }

                    "CAD转换" -> {
                        recommendAdapter.setList(CadList)
                    }

                    "电子书转换" -> {
                        recommendAdapter.setList(bookList)
                    }
                }
            }
        })

        val manager1 = LinearLayoutManager(this)
        manager1.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.functionList).layoutManager = manager1
        // The initial right pane matches the first header, which starts selected.
        recommendAdapter.setList(recommendList)
        findViewById<RecyclerView>(R.id.functionList).adapter = recommendAdapter
        recommendAdapter.setActivity(this)
        recommendAdapter.setOnItemClickListener(object :
            FunctionAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: PublicBean, data: String) {
                // The tool opens only when SaveUtil's token passes isNotNull; otherwise getToken()
                // is called and this tap does not reach initClick, so the user has to tap the tool
                // again.
                if (isNotNull(SaveUtil.getToken())) {
                    initClick(data)
                } else {
                    getToken()
                }
            }
        })
    }

    /**
     * Routes a tool label to its target screen; the label is the only input, so it must match the
     * strings built in initData exactly.
     */
    private fun initClick(content: String) {
        when (content) {
            "CAD转PDF", "CAD转图片", "CAD版本转换", "CAD转DWF" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "cad")
                startActivity(intent)
            }

            "PDF转图片", "PDF转Word", "PDF转Excel", "PDF转PPT", "PDF转TXT", "PDF转Html", "PDF转CAD", "文档阅读", "PDF压缩", "PDF拆分", "PDF旋转", "PDF图片获取" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "pdf")
                startActivity(intent)
            }

            "图片压缩", "图片转PDF", "图片格式转换" -> {
                // Storage-management and camera permissions are requested together, and the picker
                // opens only when both are granted; a partial grant (all == false) does nothing
                // and shows no message.
                XXPermissions.with(this)
                    .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                    .permission(Manifest.permission.CAMERA)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                            if (all) {
                                // maxPickSize(1) limits the picker to one item, so the callback
                                // loop below normally runs once and starts one screen.
                                myPhotoPickConfig.Builder(this@FunctionActivity)
                                    .imageLoader(GlideImageLoader())
                                    .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                    .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                    .maxPickSize(1)
                                    .setMimeType(1)
                                    .showCamera(true)
                                    .clipCircle(false)
                                    .showOriginal(false)
                                    .startCompression(false)
                                    .setCallback { t: ArrayList<MediaData> ->
                                        for (i in 0..t.size - 1) {
                                            // A photo taken with the camera reports
                                            // cameraImagePath; a gallery pick falls back to
                                            // originalPath.
                                            path = if (t.get(i).cameraImagePath != null) {
                                                t.get(i).cameraImagePath
                                            } else {
                                                t.get(i).originalPath
                                            }
                                            // content is captured from the enclosing initClick
                                            // call, so the same label that opened the picker also
                                            // chooses the destination screen.
                                            when (content) {
                                                "图片压缩" -> {
                                                    intents = Intent(
                                                        this@FunctionActivity,
                                                        IMGCompressActivity::class.java
                                                    )
                                                }

                                                "图片转PDF" -> {
                                                    intents = Intent(
                                                        this@FunctionActivity,
                                                        Img2PdfActivity::class.java
                                                    )
                                                }

                                                "图片格式转换" -> {
                                                    intents = Intent(
                                                        this@FunctionActivity,
                                                        ImgShowActivity::class.java
                                                    )
                                                }
                                            }
                                            // The picked file travels as a Gson JSON string of
                                            // FileUtil's file info, so the receiving screens must
                                            // parse that same shape; isPhoto is also set to true.
                                            intents.putExtra(
                                                "file",
                                                Gson().toJson(FileUtil.getFileInfoFromFile(File(path)))
                                            )
                                            intents.putExtra("isPhoto", true)
                                            startActivity(intents)
                                        }
                                    }.build()
                            }
                        }

                        // Both kinds of denial show the same toast; only a permanent denial also
                        // opens the settings page.
                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            if (never) {
                                PhotoPick.toast("请打开存储权限")
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.startPermissionActivity(this@FunctionActivity, permissions);
                            } else {
                                PhotoPick.toast("请打开存储权限")
                            }
                        }
                    })

            }

            "PPT压缩", "PPT转图片", "PPT转PDF" -> {
                // The three PPT tools share the "ppt" kind, just as the Excel and Word groups
                // below each share one kind.
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "ppt")
                startActivity(intent)
            }

            "Excel转图片", "Excel转PDF" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "xls")
                startActivity(intent)
            }

            "Word压缩", "Word转图片", "Word转PDF" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "word")
                startActivity(intent)
            }

            "文件解压" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "zip")
                startActivity(intent)
            }

            "视频压缩" -> {
                // Mirrors the image branch with the same permission pair, but the camera is
                // hidden, a different mime-type setting is used and the result always goes to
                // VideoCompressActivity.
                XXPermissions.with(this)
                    .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                    .permission(Manifest.permission.CAMERA)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                            if (all) {
                                myPhotoPickConfig.Builder(this@FunctionActivity)
                                    .imageLoader(GlideImageLoader())
                                    .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                    .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                    .maxPickSize(1)
                                    .setMimeType(2)
                                    .showCamera(false)
                                    .clipCircle(false)
                                    .showOriginal(false)
                                    .startCompression(false)
                                    .setCallback { t: ArrayList<MediaData> ->
                                        for (i in 0..t.size - 1) {
                                            // Uses the same path choice as the image branch; with
                                            // the camera hidden, the gallery path is the one
                                            // expected here.
                                            path = if (t.get(i).cameraImagePath != null) {
                                                t.get(i).cameraImagePath
                                            } else {
                                                t.get(i).originalPath
                                            }
                                            intents = Intent(
                                                this@FunctionActivity,
                                                VideoCompressActivity::class.java
                                            )
                                            intents.putExtra(
                                                "file",
                                                Gson().toJson(FileUtil.getFileInfoFromFile(File(path)))
                                            )
                                            // isPhoto is set to true here as well, the same as in
                                            // the image branch.
                                            intents.putExtra("isPhoto", true)
                                            startActivity(intents)
                                        }
                                    }.build()
                            }
                        }

                        // Same denial handling as the image branch: one toast, plus the settings
                        // page when the denial is permanent.
                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            if (never) {
                                PhotoPick.toast("请打开存储权限")
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.startPermissionActivity(this@FunctionActivity, permissions);
                            } else {
                                PhotoPick.toast("请打开存储权限")
                            }
                        }
                    })
            }

            "TXT转PDF" -> {
                // TXT, XPS and WPS each get their own kind, although all three lead to
                // FileActivity.
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "txt")
                startActivity(intent)
            }

            "XPS转PDF" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "xps")
                startActivity(intent)
            }

            "WPS转PDF" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "wps")
                startActivity(intent)
            }

            "电子书转TXT" -> {
                // The numbered kinds book1, book2 and book3 are what let FileActivity tell the
                // three e-book conversions apart.
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "book1")
                startActivity(intent)
            }

            "电子书转Word" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "book2")
                startActivity(intent)
            }

            "电子书转PDF" -> {
                val intent = Intent(this, FileActivity::class.java)
                intent.putExtra("file", "book3")
                startActivity(intent)
            }
        }
        // Runs for every label, including ones no branch matched. For the picker branches it runs
        // as soon as the permission request is issued, before the user answers or picks a file, so
        // the stored label reflects the tap even if the pick is later cancelled or denied.
        SaveUtil.setSdkType(content)
    }
}
