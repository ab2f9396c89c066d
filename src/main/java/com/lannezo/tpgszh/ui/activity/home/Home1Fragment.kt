/*
 * Builds the home screen and turns taps on its tiles into navigation to the app's feature screens.
 * Most tiles pass a fixed label to initClick, which maps it to an Intent for FileActivity carrying
 * a "file" type string. The video and image features first ask for storage (and, for images,
 * camera) permission, then open a one-item media picker and forward the picked file's info as
 * JSON. The VIP and settings buttons open their screens when a token is saved, and otherwise ask
 * the host activity to get one. After each initClick call the label is stored with
 * SaveUtil.setSdkType, even when no branch matched it.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.content.Intent
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.base.BaseFragment
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.ui.activity.VipListActivity
import com.lannezo.tpgszh.ui.activity.carw.GlideImageLoader
import com.lannezo.tpgszh.ui.activity.carw.myPhotoPickConfig
import com.lannezo.tpgszh.ui.activity.file.FileActivity
import com.lannezo.tpgszh.ui.activity.file.FunctionActivity
import com.lannezo.tpgszh.ui.activity.file.IMGCompressActivity
import com.lannezo.tpgszh.ui.activity.file.Img2PdfActivity
import com.lannezo.tpgszh.ui.activity.file.ImgShowActivity
import com.lannezo.tpgszh.ui.activity.file.VideoCompressActivity
import com.lannezo.tpgszh.ui.adapter.FunctionAdapter
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.isNotNull
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.rain.crow.PhotoPick
import com.rain.crow.bean.MediaData
import kotlinx.android.synthetic.main.layout_home_1.*
import java.io.File

class Home1Fragment : BaseFragment() {


    /**
     * Shared between the two picker callbacks, which assign it before use; it is only read inside
     * those callbacks, after it has been set.
     */
    private lateinit var intent : Intent

    private var num = 0

    private val recommendList: MutableList<PublicBean> = ArrayList()
    private val otherList: MutableList<PublicBean> = ArrayList()

    private val pdfList: MutableList<PublicBean> = ArrayList()
    private val fileList: MutableList<PublicBean> = ArrayList()
    private val ImgList: MutableList<PublicBean> = ArrayList()
    private val CadList: MutableList<PublicBean> = ArrayList()
    private val bookList: MutableList<PublicBean> = ArrayList()
    private val compressList: MutableList<PublicBean> = ArrayList()


    private val list: MutableList<PublicBean> = ArrayList()




    private var recommendAdapter: FunctionAdapter = FunctionAdapter()

    /**
     * Path of the most recently picked media item; it is overwritten on every picker callback and
     * read right after to build the file info extra.
     */
    private var path=""



    /**
     * Inflates layout_home_1, whose view ids (go_vip, home_bt1, functionLayout1 and others) are
     * reached through the synthetic import.
     */
    override fun layoutId(): Int = R.layout.layout_home_1

    /**
     * Each label passed to initClick here must match a branch string in initClick exactly; an
     * unmatched label only reaches the setSdkType call at its end.
     */
    override fun initView() {


        // Both gated buttons cast the host to BaseActivity, so this fragment must be attached to a
        // BaseActivity, or the cast throws ClassCastException when no token is saved.
        click(go_vip){
            if(isNotNull(SaveUtil.token)){
                startActivity(Intent(activity, VipListActivity::class.java))
            }else{
                (activity as BaseActivity).getToken()
            }
        }
        click(set_up){
            if(isNotNull(SaveUtil.token)){
                startActivity(Intent(activity, InformationActivity::class.java))
            }else{
                (activity as BaseActivity).getToken()
            }
        }

        click(home_bt1){
            initClick("PDF转图片")
        }

        click(home_bt2){
            initClick("文档阅读")
        }

        // Opens FunctionActivity directly instead of through initClick, so this tap does not
        // update the saved sdk type.
        click(home_bt3){
            startActivity(Intent(activity, FunctionActivity::class.java))
        }

        click(functionLayout1){
            initClick("CAD转图片")
        }

        click(functionLayout2){
            initClick("图片转PDF")
        }

        click(functionLayout3){
            initClick("Word转图片")
        }
        click(functionLayout4){
            initClick("Excel转图片")
        }


    }

    // 功能点击
    private fun initClick(content : String) {
        // Example: "Word转图片" matches the Word branch and starts FileActivity with file="word",
        // then setSdkType("Word转图片") runs. The label is saved for every branch, including the
        // permission branches where the next screen opens later or not at all.
        when(content){
            "文件解压" ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "zip")
                startActivity(intent)
            }
            "CAD版本转换" -> {
                // Sends the same "cad" extra as the CAD conversion branch further down.
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "cad")
                startActivity(intent)
            }

            "WPS转PDF" ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "wps")
                startActivity(intent)
            }
            "XPS转PDF" ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "xps")
                startActivity(intent)
            }
            "视频压缩" -> {
                // Video compression needs only the storage permission, because the picker below is
                // built with showCamera(false).
                XXPermissions.with(activity)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                            // The picker opens only when every requested permission was granted; a
                            // partial grant leaves the screen unchanged.
                            if (all) {
                                // maxPickSize(1) limits the selection to one item, so the loop in
                                // the callback normally starts a single activity.
                                myPhotoPickConfig.Builder(activity)
                                        .imageLoader(GlideImageLoader())
                                        .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                        .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                        .maxPickSize(1)
                                        .setMimeType(2)
                                        .showCamera(false)
                                        .clipCircle(false)
                                        .showOriginal(false)
                                        .startCompression(false)
                                        .setCallback { selectList: ArrayList<MediaData> ->
                                            for (i in selectList.indices) {

                                                // A photo taken with the camera reports
                                                // cameraImagePath; a gallery pick leaves it null, so
                                                // originalPath is used instead.
                                                path = if(selectList[i].cameraImagePath != null){
                                                    selectList[i].cameraImagePath
                                                }else{
                                                    selectList[i].originalPath
                                                }

                                                intent = Intent(activity, VideoCompressActivity::class.java)
                                                // The next screen receives the file description as a
                                                // Gson JSON string rather than as a parcelable, and
                                                // must parse it back from the "file" extra.
                                                intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(path))))

                                                intent.putExtra("isPhoto", true)
                                                startActivity(intent)
                                            }

                                        }.build()
                            }
                        }

                        // If the user denied permanently, a toast is shown and the app's
                        // permission settings page is opened; on an ordinary denial only the toast
                        // is shown, and the user can tap again to be asked again.
                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            if (never) {
                                PhotoPick.toast("请打开存储权限")
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.startPermissionActivity(activity, permissions)
                            } else {
                                PhotoPick.toast("请打开存储权限")
                            }
                        }
                    })


            }
            "文档阅读", "PDF转Word","PDF转CAD", "PDF转PPT", "PDF转TXT", "PDF转Excel", "PDF转图片", "PDF转Html", "PDF压缩", "PDF旋转", "PDF拆分", "PDF图片获取" ->{
                // All PDF features, document reading included, share the "pdf" type.
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "pdf")
                startActivity(intent)
            }
            "CAD转图片" , "CAD转PDF","CAD转DWF"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "cad")
                startActivity(intent)
            }
            "PPT转图片" , "PPT转PDF", "PPT压缩"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "ppt")
                startActivity(intent)
            }
            "Word转图片" , "Word转PDF", "Word压缩"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "word")
                startActivity(intent)
            }
            "Excel转图片" , "Excel转PDF"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "xls")
                startActivity(intent)
            }

            "电子书转PDF"  ->{
                // The e-book targets use separate codes: TXT gives book1, Word gives book2 and PDF
                // gives book3.
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "book3")
                startActivity(intent)
            }

            "电子书转Word"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "book2")
                startActivity(intent)
            }

            "电子书转TXT"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "book1")
                startActivity(intent)
            }

            "TXT转PDF"  ->{
                val intent = Intent(activity, FileActivity::class.java)
                intent.putExtra("file", "txt")
                startActivity(intent)
            }

            "图片格式转换", "图片转PDF", "图片压缩"-> {
                // Camera permission is requested as well here, because this picker is built with
                // showCamera(true) and lets the user take a new photo.
                XXPermissions.with(activity)
                        .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                        .permission(Permission.CAMERA)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                                if (all) {
                                    myPhotoPickConfig.Builder(activity)
                                            .imageLoader(GlideImageLoader())
                                            .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                            .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                            .maxPickSize(1)
                                            .setMimeType(1)
                                            .showCamera(true)
                                            .clipCircle(false)
                                            .showOriginal(false)
                                            .startCompression(false)
                                            .setCallback { selectList: ArrayList<MediaData> ->
                                                for (i in selectList.indices) {

                                                    // Uses the same rule as the video branch: a camera
                                                    // capture path is preferred over the original
                                                    // gallery path.
                                                    path = if(selectList[i].cameraImagePath != null){
                                                        selectList[i].cameraImagePath
                                                    }else{
                                                        selectList[i].originalPath
                                                    }


                                                    // This inner when always matches, because the outer
                                                    // branch admits only these three labels, so the
                                                    // intent field is always set before it is used
                                                    // below.
                                                    when(content){
                                                        "图片格式转换" -> intent = Intent(activity, ImgShowActivity::class.java)

                                                        "图片转PDF" -> intent = Intent(activity, Img2PdfActivity::class.java)

                                                        "图片压缩" -> intent = Intent(activity, IMGCompressActivity::class.java)
                                                    }
                                                    // All three image screens receive the same pair of
                                                    // extras: the JSON file info under "file" and
                                                    // isPhoto=true.
                                                    intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(path))))

                                                    intent.putExtra("isPhoto", true)
                                                    startActivity(intent)
                                                }

                                            }.build()
                                }
                            }

                            // Uses the same denial handling as the video branch, although here it
                            // covers the camera permission as well as storage.
                            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                                if (never) {
                                    PhotoPick.toast("请打开存储权限")
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.startPermissionActivity(activity, permissions)
                                } else {
                                    PhotoPick.toast("请打开存储权限")
                                }
                            }
                        })


            }

        }
        // 保存sdk 值
        SaveUtil.setSdkType(content)
    }



    /**
     * No data loading happens here; all setup is done in initView.
     */
    override fun initData() {

    }



    /**
     * Left empty; nothing is run when the base fragment calls start().
     */
    override fun start() {}

    companion object {
        /**
         * A plain factory that takes no arguments, so no Bundle is attached to the new fragment.
         */
        fun newInstance(): Home1Fragment {
            return Home1Fragment()
        }
    }

}
