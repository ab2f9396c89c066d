/*
 * Handles the payItem reply. When it holds data, the order goes to paymentInformation to open the
 * cashier; otherwise the server's msg is shown as a failure toast. Errors are only logged, and
 * code and payTypeCode appear only in the log line.
 */
package com.lannezo.tpgszh.ui.activity

import com.google.gson.Gson
import com.lannezo.tpgszh.base.BasePayActivity
import com.lannezo.tpgszh.bean.PayItem
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import org.json.JSONObject

// the server's order for the cashier
class PayItemCallback(private val code: String?, private val activity: BasePayActivity, private val payTypeCode: Int) :
    OkHttpUtils.HttpCallBack {
    override fun onSuccess(data: JSONObject) {
        Logger.d("test", "获取支付订单信息 $code $payTypeCode data:$data")
        val bean = Gson().fromJson(data.toString(), PayItem::class.java)
        if (bean.data == null) return activity.showToastFailure(data.optString("msg"))
        activity.paymentInformation(bean.data)
    }

    override fun onError(meg: String?) {
        Logger.d("test", "获取支付订单信息 meg:$meg")
    }
}
