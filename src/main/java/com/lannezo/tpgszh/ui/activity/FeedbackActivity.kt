/*
 * Sends one text message to the feedback endpoint together with the stored token, and closes the
 * screen when the reply has status 1. The title follows SaveUtil.getExamine(): a feedback title
 * when true, a refund appeal title otherwise. The submit path is the same either way.
 */
package com.lannezo.tpgszh.ui.activity

import android.widget.Button
import android.widget.EditText
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.toast
import org.json.JSONObject

class FeedbackActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_feedback

    override fun initData() {
    }

    override fun initView() {
        setTop(if (SaveUtil.getExamine()) "意见反馈" else "申诉退款")
        val etContent = findViewById<EditText>(R.id.etContent)
        findViewById<Button>(R.id.btnSubmit).click {
            // The text is trimmed first, so input made only of spaces counts as empty and is not
            // sent.
            val content = etContent.text.toString().trim()
            if (content.isEmpty()) {
                toast(this, "请输入内容")
            } else {
                submit(content)
            }
        }
    }

    private fun submit(content: String) {
        val json = JSONObject()
        json.put("token", SaveUtil.token)
        json.put("content", content)
        // Both callbacks hide this box before showing a toast, so it never stays up after a reply.
        showLoading()
        OkHttpUtils.getInstance().postJson(ApiConfig.feedback, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "反馈 data:$data")
                hideLoading()
                if (data.optInt("status") == 1) {
                    showToastSuccess("提交成功")
                    finish()
                } else {
                    // Shows the server's msg when there is one, otherwise a generic failure text.
                    // The screen stays open so the user can edit and submit again.
                    showToastFailure(data.optString("msg", "提交失败"))
                }
            }

            override fun onError(meg: String?) {
                Logger.d("test", "反馈 meg:$meg")
                hideLoading()
                showToastFailure(meg)
            }
        })
    }

    override fun start() {
    }
}
