/*
 * Shows the registration agreement in a full-screen WebView under a white toolbar with a back
 * arrow. onCreate sets the layout and then calls initView. initView styles the toolbar, configures
 * the WebView's settings and loads the page whose address AgreementUtil.getClause builds from this
 * context. All settings are applied before loadUrl, so they are in effect for the first page load.
 */
package com.lannezo.tpgszh.ui.activity.agreement

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.utils.AgreementUtil
import com.lannezo.tpgszh.utils.click
import kotlinx.android.synthetic.main.activity_clause.*

class ClauseActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view properties used in initView are looked up in this content view, so it
        // must be set before initView runs.
        setContentView(R.layout.activity_clause)
        initView()
    }

    // Only silences the lint warning for turning on JavaScript below.
    @SuppressLint("SetJavaScriptEnabled")
    fun initView() {
        toolbar_left_image_back?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.black_back2))
        toolbar?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        toolbar_title?.setText("注册协议")
        toolbar_title?.setTextColor(ContextCompat.getColor(this, R.color.black))
        toolbar_left_image_back?.setVisibility(View.VISIBLE)
        toolbar_left_image_back.click {
            onBackPressed()
        }
        var settings=webview.settings;

        settings.domStorageEnabled = true
        // Together with loadWithOverviewMode, the page lays out at its own viewport width and is
        // then zoomed out to fit the screen.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true // 设置显示缩放按钮
        settings.displayZoomControls = false // 隐藏原声缩放控件
        // A cached copy is used even when it has expired, and the network is hit only when nothing
        // is cached, so an updated agreement may keep showing the old text.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK//设置使用缓存
        settings.setLoadsImagesAutomatically(true) //加载图片

        settings.defaultTextEncodingName = "utf-8" //设置文本编码
        settings.javaScriptEnabled = true //支持Javascript
        settings.setAppCacheEnabled(true)
        settings.mediaPlaybackRequiresUserGesture=false//自动播放
        webview!!.loadUrl(AgreementUtil.getClause(this))
    }


}
