// Stand-in for the Sand cashier library (com.pay.paytypelibrary), which no registry here serves.
// BILLING STAND-IN: it never takes money and starts no payment; every order stays unpaid and the
// user is told so.
package com.pay.paytypelibrary;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayUtil {
    private PayUtil() {
    }

    public static void CashierPay(Activity activity, String orderJson) {
        String message;
        try {
            JSONObject order = new JSONObject(orderJson);
            String orderNo = order.optString("mer_order_no");
            Log.i("PayUtil", "order " + orderNo + " (" + order.optString("goods_name") + ", "
                    + order.optString("order_amt") + ") not paid: payments are not available");
            message = "订单未支付: " + orderNo;
        } catch (JSONException | NullPointerException e) {
            message = "订单未支付: 订单数据无效";
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
