/*
 * Login screen. The button runs BaseActivity.getToken. When that ends, the screen goes to
 * HomeActivity if SaveUtil.token passes isNotNull, and shows a failure toast otherwise. Two text
 * links open ClauseActivity and PrivateActivity.
 */
package com.lannezo.tpgszh.ui.activity.login

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.ui.activity.agreement.ClauseActivity
import com.lannezo.tpgszh.ui.activity.agreement.PrivateActivity
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.isNotNull

class LoginActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_login

    override fun initData() {
    }

    override fun initView() {
        setTop("登录")
        findViewById<Button>(R.id.btnLogin).click {
            getToken {
                if (SaveUtil.token.isNotNull()) {
                    // With CLEAR_TOP and SINGLE_TOP, a HomeActivity already in the task is reused
                    // and the screens above it are dropped, instead of stacking a new copy.
                    // finish() then removes the login screen, so Back does not return to it.
                    startActivity(
                        Intent(this, HomeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                } else {
                    showToastFailure("登录失败")
                }
            }
        }
        findViewById<TextView>(R.id.tvClause).click {
            startActivity(Intent(this, ClauseActivity::class.java))
        }
        findViewById<TextView>(R.id.tvPrivate).click {
            startActivity(Intent(this, PrivateActivity::class.java))
        }
    }

    override fun start() {
    }
}
