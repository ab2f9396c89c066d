/*
 * Builds an ACTION_SEND intent for either a link or a file and opens the system chooser with it.
 * builder() must run before show(), because show() reads the intent that builder() sets.
 */
package com.lannezo.tpgszh.ui.view

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * 通过系统分享面板分享结果文件（或链接）
 */
class ShareDialog(private val activity: Activity) {
    private lateinit var intent: Intent

    fun builder(url: String, name: String, path: String, link: Boolean): ShareDialog {
        intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, name)
        if (link) {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, url)
        } else {
            val file = File(path)
            // The authority must match the app's FileProvider, and the file must lie under its
            // configured paths, or getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(activity, "com.lannezo.tpgszh.fileprovider", file)
            intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return this
    }

    fun show() {
        activity.startActivity(Intent.createChooser(intent, "分享"))
    }
}
