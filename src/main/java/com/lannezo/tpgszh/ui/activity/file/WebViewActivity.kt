/*
 * Displays one file passed in as FileInfo JSON under the "file" extra. initView must run initUrl
 * first, so that url and the extension in name are set before initWeb configures the WebView and
 * addTbsReaderView picks a viewer. That viewer is the TbsReaderView when preOpen accepts the
 * extension, Glide into the ImageView for the listed image types, or the WebView loading the
 * bundled pdf.html page for pdf. The reader view is stopped in onDestroy.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.FileInfo
import com.google.gson.Gson
import com.tencent.smtt.sdk.TbsReaderView

class WebViewActivity : BaseActivity() {

    private lateinit var mTbsReaderView: TbsReaderView

    var url = "fanti"
    private var string:String ?= null
    private var name:String?=null

    private lateinit var fileInfo:FileInfo
    override fun layoutId(): Int {
        return R.layout.activity_webview
    }

    override fun initView() {
        setTop("")
        initUrl()
        initWeb()
        addTbsReaderView()
    }
    private fun initUrl(){
        if (intent != null) {
            string = intent.getStringExtra("file")
            fileInfo = Gson().fromJson(string, FileInfo::class.java)
            // A null filePath or fileName in the JSON throws here.
            url = fileInfo.filePath!!
            // Keeps the text after the last dot, case as written: "plan.v2.PDF" gives "PDF", which
            // matches none of the lowercase checks in addTbsReaderView. A name without a dot gives
            // lastIndexOf -1, so the whole name is kept.
            name = fileInfo.fileName!!.substring(fileInfo.fileName!!.lastIndexOf(".")+1)
        }
    }

    /**
     * 腾讯x5浏览文件  获取解析器
     */
    private fun addTbsReaderView() {
        // The reader callback ignores every event.
        mTbsReaderView = TbsReaderView(
            this
        ) { _, _, _ -> }
        val view = findViewById<RelativeLayout>(R.id.view) //获取整体展示容器
        // -1 for width and height is MATCH_PARENT, so the reader fills the container.
        view.addView(mTbsReaderView, RelativeLayout.LayoutParams(-1, -1))
        //解析参数
        val localBundle = Bundle()
        localBundle.putString("filePath", url) //filePath解析文件的路径
        // Throws if getExternalFilesDir returns null.
        localBundle.putString("tempPath", getExternalFilesDir("temp")!!
            .absolutePath) //tempPath解析文件的临时目录
        // preOpen receives only the extension, not the path, and a true result takes priority over
        // the image and pdf branches below.
        var flag =
            mTbsReaderView.preOpen(name,
                false
            ) //判断文件是否可以被解析
        // For an extension that no branch accepts, neither view is hidden and nothing is loaded.
        if (flag) { //可以解析时用x5打开
            val webview = findViewById<WebView>(R.id.webview)
            webview.visibility = View.GONE //隐藏webView容器
            val imgview = findViewById<ImageView>(R.id.img)
            imgview.visibility = View.GONE//隐藏图片容器
            mTbsReaderView.openFile(localBundle) //加载相应的文件
        } else if (name == "jpg" || name == "jpeg" || name == "png"|| name == "gif"|| name == "bmp"|| name == "wmf"|| name == "tif"|| name == "emf"){
            //打开图片文件
            Glide.with(this).load(url).into(findViewById<ImageView>(R.id.img))
            // The ImageView stays visible and the WebView is hidden.
            val webview = findViewById<WebView>(R.id.webview)
            webview.visibility = View.GONE
        }else if (name == "pdf"){
            val imgview = findViewById<ImageView>(R.id.img)
            imgview.visibility = View.GONE
            //生成的链接
            val pdfUrl = "file:///android_asset/pdf.html?" + url
            // The file path is appended unencoded as the query string for pdf.html to read. This
            // relies on the JavaScript and file-URL access enabled in initWeb.
            val webview = findViewById<WebView>(R.id.webview)
            webview.loadUrl(pdfUrl) //用webView加载生成的链接
        }
    }

    private fun initWeb(){
        val webView = findViewById<WebView>(R.id.webview)
        var webSettings = webView.settings
        webSettings.domStorageEnabled = true // 开启 DOM storage API 功能
        webSettings.useWideViewPort = true  //将图片调整到适合WebView的大小
        webSettings.loadWithOverviewMode = true     // 缩放至屏幕的大小
        webSettings.setSupportZoom(false)   //支持缩放，默认为true。是下面那个的前提。
        webSettings.builtInZoomControls = false   //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.displayZoomControls = false     //隐藏原生的缩放控件
        // Cached content is used when present, even if stale, before going to the network.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK    // 优先使用缓存
        webSettings.allowFileAccess = true      //设置可以访问文件
        webSettings.javaScriptCanOpenWindowsAutomatically = true        //支持通过JS打开新窗口
        webSettings.loadsImagesAutomatically = true  //支持自动加载图片
        webSettings.defaultTextEncodingName = "utf-8"  //设置编码格式 这里utf-8不是utf -8
        webSettings.javaScriptEnabled = true    // 设置可以支持js
        webSettings.setAppCacheEnabled(true) // 开启应用缓存
        webSettings.mediaPlaybackRequiresUserGesture = false //播放音频，多媒体需要用户手动？设置为false为可自动播放
        webSettings.allowFileAccessFromFileURLs = true // pdf.html 读取本地 PDF
        webSettings.allowUniversalAccessFromFileURLs = false // 本地页面不可跨域访问
    }


    override fun initData() {

    }

    override fun start() {

    }

    override fun onDestroy() {
        // mTbsReaderView is lateinit, so onStop here relies on addTbsReaderView having run in
        // initView.
        mTbsReaderView.onStop()
        super.onDestroy()
    }

}
