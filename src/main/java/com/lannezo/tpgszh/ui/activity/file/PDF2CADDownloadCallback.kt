/*
 * Tracks the OkGo file download for PDF2CADActivity. It shows a "下载中" loading when the download
 * starts and hides it on error. On success it opens FileZipActivity with the saved file's info,
 * its extension and its remote URL, then closes the activity.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.content.Intent
import android.os.Environment
import com.lannezo.tpgszh.bean.DownloadBean
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.Logger
import com.google.gson.Gson
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import java.io.File

/**
 * ossName goes to FileCallback as the saved file name, while bean.data.oss_name is read again on
 * success to rebuild that name.
 */
class PDF2CADDownloadCallback(private val activity: PDF2CADActivity, private val bean: DownloadBean, private val destFileDir: String, ossName: String?) : FileCallback(destFileDir, ossName) {

    override fun onStart(request: com.lzy.okgo.request.base.Request<File, out com.lzy.okgo.request.base.Request<Any, com.lzy.okgo.request.base.Request<*, *>>>?) {
        super.onStart(request)
        Logger.d(activity.TAG,"onStart: +++++++++++++")
        activity.showLoadings("下载中")
    }

    override fun onSuccess(response: Response<File>?) {
        Logger.d(activity.TAG,"onSuccess: +++++++++++++")
        val ossName = bean.data.oss_name
        // Keeps the text before the first dot, so "plan.v2.dwg" gives "plan".
        val ossFolderName = ossName.substring(0,ossName.indexOf("."))
        val path = Environment.getExternalStorageDirectory().path + "/lannezo/down/" + ossFolderName + "/"
        val intent = Intent(activity,FileZipActivity::class.java)
        // destFileDir ends with a slash, so appending the name gives the full path of the file
        // just written.
        intent.putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(File(destFileDir+ossName))))
        // Takes the text after the last dot, so "plan.v2.dwg" gives "dwg".
        intent.putExtra("type", ossName.substring(ossName.lastIndexOf(".") + 1))
        intent.putExtra("path", bean.data.oss_url)
        intent.putExtra("isPhoto", false)
        activity.startActivity(intent)
        // The activity is finished so that going back skips the finished conversion screen.
        activity.finish()
    }
    override fun onError(response: Response<File>) {
        Logger.d(activity.TAG,"onError: +++++++++++++")
        activity.hideLoadings()
    }

    override fun downloadProgress(progress: Progress) {
        Logger.d(activity.TAG,"downloadProgress: +++++++++++++$progress")
    }


}
