/*
 * Handles the result of the storage permission request for changing the avatar in
 * InformationActivity. When every permission is granted, it opens a photo picker limited to one
 * image, with the camera shown and compression off, and passes each picked path to the activity's
 * uploadPhoto. When permission is denied, it shows a toast, and a permanent denial also opens the
 * app's permission settings.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.widget.Toast
import com.lannezo.tpgszh.ui.activity.carw.GlideImageLoader
import com.lannezo.tpgszh.ui.activity.carw.myPhotoPickConfig
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

class InformationAvatarPermissionCallback(private val activity: InformationActivity) : OnPermissionCallback {
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        // A partial grant, where all is false, does nothing: no picker opens and no toast is
        // shown.
        if (all) {
            val builder = myPhotoPickConfig.Builder(activity)
                    .imageLoader(GlideImageLoader())

                    .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                    .pickMode(myPhotoPickConfig.MODE_PICK_MORE)

                    .maxPickSize(1)

                    .setMimeType(1)

                    .showCamera(true)
                    .clipCircle(false)
                    .showOriginal(false)
                    .startCompression(false)


            builder.setCallback { photos ->
                for (i in photos.indices) {
                    val mediaData = photos[i]
                    // Uses the camera capture path when the photo has one, otherwise originalPath;
                    // with maxPickSize(1) this loop normally runs once.
                    if (mediaData.cameraImagePath != null) {
                        activity.uploadPhoto(mediaData.cameraImagePath)
                    } else {
                        activity.uploadPhoto(mediaData.originalPath)

                    }
                }
            }.build()
        }
    }
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        if (never) {
            Toast.makeText(activity, "请打开存储权限", Toast.LENGTH_SHORT).show()
            // 如果是被永久拒绝就跳转到应用权限系统设置页面
            XXPermissions.startPermissionActivity(activity, permissions)
        } else {
            Toast.makeText(activity, "请打开存储权限", Toast.LENGTH_SHORT).show()
        }
    }





}
