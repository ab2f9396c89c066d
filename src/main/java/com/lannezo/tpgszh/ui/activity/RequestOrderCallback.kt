/*
 * Handles the requestOrder reply. Without a data key, the server's msg is shown. Pay type 1 parses
 * the whole reply as a WeChatBean for wxPay, and any other pay type passes the data string to
 * executePay for Alipay. Errors are only logged.
 */
package com.lannezo.tpgszh.ui.activity

import com.google.gson.Gson
import com.lannezo.tpgszh.base.BasePayActivity
import com.lannezo.tpgszh.bean.WeChatBean
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import org.json.JSONObject

// the server's order: a WeChat pay request (pay type 1) or an Alipay order string
class RequestOrderCallback(private val payTypeCode: Int, private val activity: BasePayActivity) : OkHttpUtils.HttpCallBack {
    override fun onSuccess(data: JSONObject) {
        Logger.d("test", "获取订单信息 data:$data")
        if (!data.has("data")) return activity.showToastFailure(data.optString("msg"))
        if (payTypeCode == 1) {
            activity.wxPay(Gson().fromJson(data.toString(), WeChatBean::class.java))
        } else {
            activity.executePay(data.getString("data"))
        }
    }

    override fun onError(meg: String?) {
        Logger.d("test", "获取订单信息 meg:$meg")
    }
}
