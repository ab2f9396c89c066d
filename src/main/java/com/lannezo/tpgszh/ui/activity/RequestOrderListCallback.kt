/*
 * Handles the requestOrderList reply. It reads data.pay_type and picks the next request by the
 * route code from requestChannel: "primeval" and "alipay" go to requestOrder, and every other code
 * goes to payItem. A reply without a data object, or an error, only hides the loading indicator.
 */
package com.lannezo.tpgszh.ui.activity

import com.lannezo.tpgszh.base.BasePayActivity
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import org.json.JSONObject

// the pay type of the order: native WeChat / Alipay orders go through requestOrder, the others through payItem
class RequestOrderListCallback(private val code: String, private val activity: BasePayActivity, private val levelId: Int) :
    OkHttpUtils.HttpCallBack {
    override fun onSuccess(data: JSONObject) {
        Logger.d("test", "获取支付信息 data:$data")
        // optInt gives 0 when pay_type is missing inside data, so that case still continues, with
        // pay type 0.
        val payTypeCode = data.optJSONObject("data")?.optInt("pay_type") ?: return activity.hideLoading()
        if (code == "primeval" || code == "alipay") {
            activity.requestOrder(levelId, code, payTypeCode)
        } else {
            activity.payItem(levelId, code, payTypeCode)
        }
    }

    override fun onError(meg: String?) {
        Logger.d("test", "获取支付信息 meg:$meg")
        activity.hideLoading()
    }
}
