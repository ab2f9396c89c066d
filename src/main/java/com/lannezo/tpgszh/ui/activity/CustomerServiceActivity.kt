/*
 * Static contact screen: initView sets the title and fills the email and working-hours texts,
 * while initData and start do nothing.
 */
package com.lannezo.tpgszh.ui.activity

import android.widget.TextView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity

class CustomerServiceActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_customer_service

    override fun initData() {
    }

    override fun initView() {
        setTop("联系客服")
        findViewById<TextView>(R.id.tvEmail).text = "客服邮箱：support@mail.example"
        findViewById<TextView>(R.id.tvTime).text = "工作时间：9:00-18:00"
    }

    override fun start() {
    }
}
