/*
 * Shows the membership agreement in a WebView, reusing the registration agreement's layout. It
 * plugs into BaseActivity's hooks: layoutId supplies that layout, initView titles the toolbar and
 * configures the WebView, and start loads AgreementUtil.getVipAgreement. Because loading happens
 * in start and the settings are set in initView, they take effect on the first load only if
 * BaseActivity calls initView before start. initData is empty.
 */
package com.lannezo.tpgszh.ui.activity.agreement

import android.view.View
import android.webkit.WebSettings
import android.widget.Toolbar

import androidx.core.content.ContextCompat

import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.utils.AgreementUtil
import com.lannezo.tpgszh.utils.click
import kotlinx.android.synthetic.main.activity_clause.*

class VipAgreementActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_clause
    }

    override fun initData() {
    }

    override fun initView() {
        toolbar_title.text = "会员协议"
        toolbar_left_image_back?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.black_back2))
        toolbar_title.setTextColor(ContextCompat.getColor(this, R.color.black))
        // The toolbar is fetched by id as an android.widget.Toolbar instead of through the
        // synthetic property.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        toolbar_left_image_back.visibility = View.VISIBLE
        toolbar_left_image_back.click {
            // The back arrow closes the screen directly with finish, not through onBackPressed.
            finish()
        }
        var settings = webview.settings
        // Several setters are repeated further down with the same values, so the repeats do not
        // change anything.
        settings?.apply {
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true // 设置显示缩放按钮
            displayZoomControls = false // 隐藏原声缩放控件
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK//设置使用缓存
            // This allows file URLs to load in this WebView.
            setAllowFileAccess(true); //设置可以访问文件
            // Lets page scripts open new windows, such as through window.open, without a user
            // gesture.
            javaScriptCanOpenWindowsAutomatically = true
            // 设置图片自动显示
            setLoadsImagesAutomatically(true)
            defaultTextEncodingName = "utf-8" //设置文本编码
            javaScriptCanOpenWindowsAutomatically = true
            setJavaScriptEnabled(true)
            setSupportZoom(true)
            setBuiltInZoomControls(true);//显示缩放按钮
            setUseWideViewPort(true);
            setLoadWithOverviewMode(true);//全缩放
            setAppCacheEnabled(true);
            setDomStorageEnabled(true);
            setLoadsImagesAutomatically(true);
            setMediaPlaybackRequiresUserGesture(false)
        }
    }

    override fun start() {
        webview!!.loadUrl(AgreementUtil.getVipAgreement(this))
    }
}
