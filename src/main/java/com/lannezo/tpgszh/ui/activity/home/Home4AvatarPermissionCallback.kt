/*
 * Handles the result of a permission request made for Home4Fragment. When every requested
 * permission is granted, it configures a photo picker whose chosen file paths go to
 * fragment.uploadPhoto. Otherwise it shows a toast asking for storage permission, and on a
 * permanent denial it also sends the user to the permission settings page.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.widget.Toast
import com.lannezo.tpgszh.ui.activity.carw.GlideImageLoader
import com.lannezo.tpgszh.ui.activity.carw.myPhotoPickConfig
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.rain.crow.bean.MediaData

class Home4AvatarPermissionCallback(private val fragment: Home4Fragment) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, all: Boolean) {
        // A partial grant is treated as no grant: the picker is not configured and no toast is
        // shown.
        if (!all) {
            return
        }

        // maxPickSize(1) limits the selection to one item, so the callback loop normally uploads a
        // single path.
        val photoPickConfig = myPhotoPickConfig.Builder(fragment.activity)
            .imageLoader(GlideImageLoader())
            .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
            .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
            .maxPickSize(1)
            .setMimeType(1)
            .showCamera(true)
            .clipCircle(false)
            .showOriginal(false)
            .startCompression(false)

        // For each picked item, the camera path is used when it is present and the original path
        // otherwise. A null item throws on !!.
        photoPickConfig.setCallback { mPhotoBeans: ArrayList<MediaData?> ->
            for (i in mPhotoBeans.indices) {
                fragment.uploadPhoto(
                    if (mPhotoBeans[i]!!.cameraImagePath != null) mPhotoBeans[i]!!
                        .cameraImagePath else mPhotoBeans[i]!!.originalPath
                )
            }
        }.build()
    }

    override fun onDenied(permissions: List<String>, never: Boolean) {
        // Both branches show the same toast, and only a permanent denial also opens the settings
        // page.
        if (never) {
            Toast.makeText(fragment.activity, "请打开存储权限", Toast.LENGTH_SHORT).show()
            // 如果是被永久拒绝就跳转到应用权限系统设置页面
            XXPermissions.startPermissionActivity(fragment.activity, permissions)
        } else {
            Toast.makeText(fragment.activity, "请打开存储权限", Toast.LENGTH_SHORT).show()
        }
    }

}
