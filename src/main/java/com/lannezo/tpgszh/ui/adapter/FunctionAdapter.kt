/*
 * Grid adapter for the function tiles. Each tile shows its image and label, and a tap is routed by
 * exact label text. For members, document tasks open FileActivity with a type key in the "file"
 * extra. Image and video tasks first request permissions, then open the picker, and send the
 * chosen file as JSON to a task screen. Non-members go to VipActivity. The host must call
 * setActivity before any picker tile is tapped, and picker results share the path and intent
 * fields.
 */
package com.lannezo.tpgszh.ui.adapter

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.ui.activity.VipActivity
import com.lannezo.tpgszh.ui.activity.carw.GlideImageLoader
import com.lannezo.tpgszh.ui.activity.carw.myPhotoPickConfig
import com.lannezo.tpgszh.ui.activity.file.FileActivity
import com.lannezo.tpgszh.ui.activity.file.IMGCompressActivity
import com.lannezo.tpgszh.ui.activity.file.Img2PdfActivity
import com.lannezo.tpgszh.ui.activity.file.ImgShowActivity
import com.lannezo.tpgszh.ui.activity.file.VideoCompressActivity
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.click
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.rain.crow.PhotoPick
import java.io.File

class FunctionAdapter :
    BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.layout_recommend),
    LoadMoreModule {
    /**
     * Set again for every picked file in the picker callbacks; the document branches use their own
     * local intent instead. Being lateinit, it throws if read before its first assignment.
     */
    lateinit var intent: Intent
    /**
     * Used to open the picker. Being lateinit, tapping an image or video tile before setActivity
     * has run throws.
     */
    lateinit var mActivity: Activity
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Path of the latest picked file. It is empty until the first pick and is overwritten by each
     * later pick.
     */
    var path:String = ""

    /**
     * Binds one tile and installs its click handler. Membership is checked when the tile is
     * tapped, not when it is bound, so a change in vipType applies on the next tap without
     * rebinding.
     */
    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        // item.id is an Int, which Glide loads as a resource id.
        Glide.with(context).load(item.id).into(holder.getView<ImageView>(R.id.imageView))
        holder.setText(R.id.tvContent, item.content)
        holder.getView<LinearLayout>(R.id.item).click {
            // vipType is set by BaseActivity.requestMember; when it is false, no feature opens and
            // the user is sent to VipActivity.
            if(SaveUtil.vipType){
                // A null label skips the routing but still reaches the sdkType assignment below.
                item.content?.let{
                    // Labels are compared as exact strings and there is no else branch, so a label
                    // that matches none of them opens nothing.
                    when(it){
                        "CAD转图片","CAD转DWF","CAD转PDF"
                        ,"CAD版本转换"->{
                            // All four CAD labels send the same "cad" key. The tapped label itself
                            // is saved to SaveUtil.sdkType after this when block.
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","cad")
                            context.startActivity(intent)
                        }
                        "图片格式转换","图片转PDF","图片压缩"->{
                            // Both permissions are requested, and the picker opens only when all
                            // of them are granted; a partial grant does nothing further.
                            XXPermissions.with(context)
                                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                                .permission(Permission.CAMERA)
                                .request(object : OnPermissionCallback {
                                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                                        if (all) {
                                            // Of these calls, only imageLoader, maxPickSize,
                                            // setMimeType and setCallback affect what opens: a
                                            // single image.
                                            myPhotoPickConfig.Builder(mActivity)
                                                .imageLoader(GlideImageLoader())
                                                .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                                .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                                .maxPickSize(1)
                                                .setMimeType(1)
                                                .showCamera(true)
                                                .clipCircle(false)
                                                .showOriginal(false)
                                                .startCompression(false)
                                                .setCallback { photoLists ->
                                                    for (i in photoLists.indices) {
                                                        // Each picked file starts its own screen, and every
                                                        // pass overwrites path and intent.
                                                        val pickPhoto = photoLists[i]
                                                        // cameraImagePath is used when it is set; otherwise
                                                        // originalPath is used.
                                                        if (pickPhoto.cameraImagePath != null) {
                                                            path = pickPhoto.cameraImagePath
                                                        } else {
                                                            path = pickPhoto.originalPath
                                                        }
                                                        // item.content is the label of the tapped tile,
                                                        // captured by this closure, so the label tapped
                                                        // before the picker opened decides the target
                                                        // screen.
                                                        when (item.content) {
                                                            "图片格式转换" -> {
                                                                intent = Intent(context, ImgShowActivity::class.java)
                                                            }
                                                            "图片转PDF" -> {
                                                                intent = Intent(context, Img2PdfActivity::class.java)
                                                            }
                                                            "图片压缩" -> {
                                                                intent = Intent(context, IMGCompressActivity::class.java)
                                                            }
                                                        }
                                                        // The target screen receives the FileInfo as a JSON
                                                        // string in "file" plus isPhoto = true. Video
                                                        // compression below sends the same extras.
                                                        val fileInfo = FileUtil.getFileInfoFromFile(File(path))
                                                        intent.putExtra("file", Gson().toJson(fileInfo))
                                                        intent.putExtra("isPhoto", true)
                                                        context.startActivity(intent)
                                                    }
                                                }
                                                .build()
                                        }
                                    }

                                    // Any denial ends the flow here without opening the picker;
                                    // the user has to tap the tile again to retry.
                                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                                        if (never) {
                                            PhotoPick.toast("请打开存储权限")
                                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                            XXPermissions.startPermissionActivity(context, permissions)
                                        } else {
                                            PhotoPick.toast("请打开存储权限")
                                        }
                                    }
                                })
                        }
                        "PDF转Word","PDF拆分","PDF压缩","PDF转Excel"
                        ,"PDF转Html","PDF转PPT","PDF图片获取","PDF旋转","PDF转图片"
                        ,"PDF转TXT","PDF转CAD","文档阅读"->{
                            // All twelve PDF-side labels, 文档阅读 included, open FileActivity with
                            // "pdf".
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","pdf")
                            context.startActivity(intent)
                        }
                        "Word转PDF","Word转图片","Word压缩"->{
                            // The branches from here on follow the same pattern, each with its own
                            // key: word, xls, wps, txt, xps, ppt, book1 to book3 and zip.
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","word")
                            context.startActivity(intent)
                        }
                        "Excel转PDF","Excel转图片"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","xls")
                            context.startActivity(intent)
                        }
                        "WPS转PDF"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","wps")
                            context.startActivity(intent)
                        }
                        "TXT转PDF"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","txt")
                            context.startActivity(intent)
                        }
                        "XPS转PDF"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","xps")
                            context.startActivity(intent)
                        }
                        "PPT转PDF","PPT转图片","PPT压缩"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","ppt")
                            context.startActivity(intent)
                        }
                        "电子书转Word"->{
                            // The book keys follow the target format, not the order of the labels:
                            // 电子书转TXT sends book1, 电子书转Word sends book2 and 电子书转PDF sends book3.
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","book2")
                            context.startActivity(intent)
                        }
                        "电子书转TXT"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","book1")
                            context.startActivity(intent)
                        }
                        "电子书转PDF"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","book3")
                            context.startActivity(intent)
                        }
                        "文件解压"->{
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("file","zip")
                            context.startActivity(intent)
                        }

                        "视频压缩"->{
                            // Same permission flow as the image tasks; here setMimeType(2) makes
                            // the picker offer videos.
                            XXPermissions.with(context)
                                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                                .permission(Permission.CAMERA)
                                .request(object : OnPermissionCallback {
                                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                                        if (all) {
                                            myPhotoPickConfig.Builder(mActivity)
                                                .imageLoader(GlideImageLoader())
                                                .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                                .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                                .maxPickSize(1)
                                                .setMimeType(2)
                                                .showCamera(false)
                                                .clipCircle(false)
                                                .showOriginal(false)
                                                .startCompression(false)
                                                .setCallback { photoLists ->
                                                    for (i in photoLists.indices) {
                                                        val pickPhoto = photoLists[i]
                                                        if (pickPhoto.cameraImagePath != null) {
                                                            path = pickPhoto.cameraImagePath
                                                        } else {
                                                            path = pickPhoto.originalPath
                                                        }
                                                        // Every picked video goes to VideoCompressActivity,
                                                        // whatever its source path.
                                                        intent = Intent(context, VideoCompressActivity::class.java)
                                                        val fileInfo = FileUtil.getFileInfoFromFile(File(path))
                                                        intent.putExtra("file", Gson().toJson(fileInfo))
                                                        intent.putExtra("isPhoto", true)
                                                        context.startActivity(intent)
                                                    }
                                                }
                                                .build()
                                        }
                                    }

                                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                                        if (never) {
                                            PhotoPick.toast("请打开存储权限")
                                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                            XXPermissions.startPermissionActivity(context, permissions)
                                        } else {
                                            PhotoPick.toast("请打开存储权限")
                                        }
                                    }
                                })
                        }

                    }
                }
                // Runs after the when block has already started its screen or permission request,
                // for every member tap. A screen or picker callback that reads SaveUtil.sdkType
                // afterward sees the tapped label. A null label stores null.
                SaveUtil.sdkType = item.content
            }else{
                // Non-members always end up here, whatever the tile's label.
                val intent = Intent(context, VipActivity::class.java)
                context.startActivity(intent)
            }

        }
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, item: PublicBean, data: String)
    }

    /**
     * The host screen must call this before any picker tile is tapped, since the picker is opened
     * from this activity.
     */
    fun setActivity(activity: Activity){
        mActivity=activity
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
