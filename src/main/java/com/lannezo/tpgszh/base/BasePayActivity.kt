/*
 * Runs the purchase flow for subclasses. It loads plan and channel data, shows a pay sheet, and
 * turns the user's choice into a server order, which it hands to WeChat, Alipay or the PayUtil
 * cashier. Later steps read state that earlier replies leave in fields. requestData fills
 * vipDataBean, which showPopListView and requestConfig read. requestConfig fills config, which
 * paymentInformation reads. payVersion sets pay_version, which picks the branches in requestConfig
 * and on the pay button. Server replies come back through RequestOrderListCallback,
 * RequestOrderCallback and PayItemCallback, which call back into requestOrder, payItem, wxPay,
 * executePay and paymentInformation. Alipay results come back through mHandler, and cashier
 * results through onActivityResult.
 */
package com.lannezo.tpgszh.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.alipay.sdk.app.PayTask
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.ChannelBean
import com.lannezo.tpgszh.bean.ConfigBean
import com.lannezo.tpgszh.bean.PayDataBean
import com.lannezo.tpgszh.bean.PayItem
import com.lannezo.tpgszh.bean.WeChatBean
import com.lannezo.tpgszh.bean.payBean
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.ui.activity.PayItemCallback
import com.lannezo.tpgszh.ui.activity.PayResult
import com.lannezo.tpgszh.ui.activity.RequestOrderCallback
import com.lannezo.tpgszh.ui.activity.RequestOrderListCallback
import com.lannezo.tpgszh.ui.view.CustomPopWindow
import com.lannezo.tpgszh.utils.APKVersionCodeUtils
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.MD5Utils
import com.lannezo.tpgszh.utils.MacUtil
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.StringUtil
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.toast
import com.google.gson.Gson
import com.pay.paytypelibrary.OrderInfo
import com.pay.paytypelibrary.PayUtil
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONException
import org.json.JSONObject

/**
 * The pay flow of the VIP screen and of every conversion screen whose price check asks for a purchase.
 */
@Suppress("UNCHECKED_CAST")
abstract class BasePayActivity : BaseActivity() {

    /**
     * onActivityResult matches this request code to pick the branch that reads the "pay_result"
     * extra and shows it in a dialog.
     */
    private val UNION_CODE = 10
    /**
     * onActivityResult matches this request code to pick the branch that reads an OrderInfo extra.
     */
    private val PAY_CODE = 100
    /**
     * Level id sent as level_id by requestOrder, requestOrderList and payItem; requestChannel and
     * requestConfig pass it on.
     */
    var mId = 10
    internal var mMoney = "30"
    /**
     * Day count shown in the sheet title; 90 shows as "90天会员".
     */
    var mTime = 90
    /**
     * executePay writes this into the message's what field and mHandler matches on it. Both read
     * the same field, so they always agree.
     */
    private var SDK_PAY_FLAG = 0

    /**
     * Set by requestData's success callback. It is lateinit, so showPopListView or requestConfig
     * throws if it runs before that reply has arrived.
     */
    internal lateinit var vipDataBean:PayDataBean
    /**
     * Set by requestConfig when its reply parses; paymentInformation reads each of its fields.
     */
    internal lateinit var config:ConfigBean

    /**
     * Written by payVersion. A value of 2 enables the channel routing in requestConfig and the
     * per-method branches on the pay button; any other value, including the initial 0, skips them.
     */
    var pay_version = 0

    /**
     * 支付信息
     */
    @SuppressLint("SetTextI18n")
    fun requestData() {
        // Posts the token and flavor code. The reply is stored in vipDataBean and decides from
        // channel[0] whether the payWX and payAlipay rows are shown.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("code", APKVersionCodeUtils.getFlavor())
        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestVipData(), json.toString(), object : OkHttpUtils.HttpCallBack{
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test","支付数据++++++++++ data:${data}")
                // A null parse returns before assignment, so vipDataBean keeps its previous state.
                val mBean = Gson().fromJson(data.toString(), PayDataBean::class.java)
                if (mBean==null){
                    return
                }

                vipDataBean = mBean

                // A flag of exactly 1 shows the WeChat row; 0, any other number or a null flag
                // hides it. Only channel[0] is read, so an empty channel list throws here.
                if (vipDataBean.channel[0].is_pay_wx!=null){
                    if (vipDataBean.channel[0].is_pay_wx==1){
                        findViewById<LinearLayout>(R.id.payWX)?.visibility =View.VISIBLE
                    }else{
                        findViewById<LinearLayout>(R.id.payWX)?.visibility =View.GONE
                    }
                }else{
                    findViewById<LinearLayout>(R.id.payWX)?.visibility =View.GONE
                }


                // The Alipay row follows the same rule with is_pay_ali.
                if (vipDataBean.channel[0].is_pay_ali!=null){
                    if (vipDataBean.channel[0].is_pay_ali==1){
                        findViewById<LinearLayout>(R.id.payAlipay)?.visibility =View.VISIBLE
                    }else{
                        findViewById<LinearLayout>(R.id.payAlipay)?.visibility =View.GONE
                    }
                }else{
                    findViewById<LinearLayout>(R.id.payAlipay)?.visibility =View.GONE
                }



            }

            override fun onError(meg: String?) {
                hideLoadings()
                Logger.d("test","支付数据 meg:${meg}")
            }
        })
    }

    /**
     * 获取支付渠道
     */
    fun requestChannel() {
        // The loading indicator shown here stays up until a later callback hides it, or until the
        // "false", empty-data or error paths below hide it.
        showLoading()
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        // Sent alongside the token and flavor code.
        json.put("app_id",328)
        json.put("code",APKVersionCodeUtils.getFlavor())

        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestChannel(), json.toString(), object : OkHttpUtils.HttpCallBack{
            @Throws(JSONException::class)
            override fun onSuccess(data: JSONObject) {
                val mBean = Gson().fromJson(data.toString(), ChannelBean::class.java)
                if (mBean.data !=null){
                    // Only data[0].pay_status is read. Each listed route name is passed to
                    // requestOrderList unchanged, where it later decides between requestOrder and
                    // payItem. "false" shows the paused toast, and any unlisted value does nothing
                    // further.
                    when(mBean.data[0].pay_status){
                        "alipay"->{
                            requestOrderList(mId,mMoney,"alipay")
                        }
                        "primeval"->{
                            //原生支付
                            requestOrderList(mId,mMoney,"primeval")
                        }
                        "sxy"->{
                            requestOrderList(mId,mMoney,"sxy")
                        }
                        "reapal"->{
                            //融宝
                            requestOrderList(mId,mMoney,"reapal")
                        }
                        "sand"->{
                            //杉德
                            requestOrderList(mId,mMoney,"sand")
                        }
                        "sandH5"->{
                            //杉德H5
                            requestOrderList(mId,mMoney,"sandH5")
                        }
                        "false"->{
                            toast(this@BasePayActivity, "暂停会员充值业务！")
                            hideLoading()
                        }

                        else->{

                        }
                    }

                }else{
                    // A null data list is treated like "false".
                    toast(this@BasePayActivity, "暂停会员充值业务！")
                    hideLoading()
                }
            }

            override fun onError(meg: String?) {
                Logger.d("test","获取支付信息 meg:${meg}")
                hideLoading()
            }
        })
    }

    /**
     * Fetches pay_version for this flavor and shows the payLin row only when it equals 2. A reply
     * with null data returns early and leaves pay_version as it was.
     */
    fun payVersion(){
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("channel", APKVersionCodeUtils.getFlavor())
        OkHttpUtils.getInstance().postJson(ApiConfig.getPayVersion(), json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test","用户详情 data:${data}")
                val mBean = Gson().fromJson(data.toString(), payBean::class.java)
                if (mBean.data==null){return}
                pay_version = mBean.data.pay_version
                if (pay_version==2){
                    findViewById<LinearLayout>(R.id.payLin)?.visibility = View.VISIBLE
                }else{
                    findViewById<LinearLayout>(R.id.payLin)?.visibility = View.GONE
                }

            }

            override fun onError(meg: String?) {


            }
        })
    }


    /**
     * 获取支付配置
     */
    internal fun requestConfig(payTypeCode:Int,type:String) {
        // Loads the merchant config of the given type into config. When pay_version is 2, it then
        // routes by payTypeCode: 1 uses channel[0].pay_wx and 2 uses pay_ali.
        showLoading()
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("type",type)
        // The logged copy has the token removed; json itself keeps the token for the request.
        Logger.d("test", "配置信息 json:${JSONObject(json.toString()).apply { remove("token") }}")

        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestConfig(), json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "配置信息+++++ data:$data")
                val mBean = Gson().fromJson(data.toString(), ConfigBean::class.java)
                hideLoading()


                // A null parse keeps the previous config.
                mBean?.also {
                    config = it
                }
                // Example: payTypeCode 2 with pay_ali "alipay" or "primeval" goes to requestOrder
                // and ends in executePay. Any other pay_ali value goes to payItem and ends in the
                // cashier.
                if (pay_version==2){
                    when(payTypeCode){
                        1->{
                            // Only "primeval" takes the requestOrder path for WeChat; every other
                            // pay_wx value goes to payItem.
                            if (vipDataBean.channel[0].pay_wx=="primeval"){
                               //原生微信支付
                                requestOrder(mId,vipDataBean.channel[0].pay_wx,payTypeCode)
                            }else{
                                payItem(mId,vipDataBean.channel[0].pay_wx,payTypeCode)
                            }
                        }
                        2->{
                            if (vipDataBean.channel[0].pay_ali=="primeval"){
                                //原生支付宝支付
                                requestOrder(mId,vipDataBean.channel[0].pay_ali,payTypeCode)
                            } else if(vipDataBean.channel[0].pay_ali=="alipay"){
                                //原生支付宝支付
                                requestOrder(mId,vipDataBean.channel[0].pay_ali,payTypeCode)
                            }else{
                                payItem(mId,vipDataBean.channel[0].pay_ali,payTypeCode)
                            }
                        }
                        else-> showToastFailure("已暂停支付业务")
                    }
                }

            }

            override fun onError(meg: String?) {
                hideLoading()
            }
        })
    }


    /**
     * 获取订单信息
     */
    internal fun requestOrder(levelId: Int, code:String,payTypeCode:Int) {
        // Sends level, merchant type and pay type. RequestOrderCallback then starts WeChat for pay
        // type 1 and Alipay for any other type.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("level_id", levelId)
        json.put("merchant_type", code)
        json.put("pay_type", payTypeCode)
        Logger.d("test", "获取订单信息 json:${JSONObject(json.toString()).apply { remove("token") }}")

        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestOrder(), json.toString(),RequestOrderCallback(payTypeCode,this))
    }

    @Throws(JSONException::class)
    private fun requestOrderList(levelId: Int,money:String,code:String) {
        // Only the token is posted. levelId and code travel inside RequestOrderListCallback, which
        // adds the pay_type read from the reply.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        Logger.d("test", "获取支付信息 json:${JSONObject(json.toString()).apply { remove("token") }}")

        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestPayType(), json.toString(),RequestOrderListCallback(code,this,levelId))
    }

    /**
     * 获取支付订单信息
     */
    internal fun payItem(levelId: Int,code:String?,payTypeCode:Int) {
        // Hides the loading indicator that requestChannel or requestConfig showed.
        hideLoading()
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("merchant_type", code)
        json.put("pay_type", payTypeCode)
        // Joined as IMEI_mac/serial_pseudoID, in that order and with those separators.
        json.put("terminal_info", MacUtil.getIMEI(this@BasePayActivity)+"_"+MacUtil.getMac(this@BasePayActivity)+"/"+MacUtil.getSerialNumber()+"_"+MacUtil.getUniquePsuedoID())
        json.put("level_id", levelId)
        json.put("ip", MacUtil.getlocalIp())
        Logger.d("test", "获取订单信息 json:${JSONObject(json.toString()).apply { remove("token") }}")
        // PayItemCallback passes the returned order to paymentInformation, or shows the server's
        // msg.
        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestPayItem(), json.toString(),
            PayItemCallback(
                code,
                this,
                payTypeCode
            ))
    }


    @SuppressLint("SetTextI18n")
    fun showPopListView() {
        // Dims the activity while the sheet is open; the dismiss listener restores alpha 1.
        bgAlpha(0.5f)

        val contentView = LayoutInflater.from(this).inflate(R.layout.template_order_payment_method, null)
        // A fresh inflate of activity_vip, used only as the anchor view for showAtLocation.
        val parent = LayoutInflater.from(this).inflate(R.layout.activity_vip, null)
        // Holds the selected method for the pay button: 1 is WeChat, 2 is Alipay and 3 is none.
        // The click lambdas below capture it and change it.
        var vipType = 3

        contentView.findViewById<TextView>(R.id.op_time).text = "${mTime}天会员"
        // The discount is compared as the exact string "0.00"; "0" or "0.0" would show the
        // reduction rows.
        if (vipDataBean.channel[0].discount.equals("0.00")){
            contentView.findViewById<LinearLayout>(R.id.op_lin_reduction).visibility = View.GONE
            contentView.findViewById<CardView>(R.id.op_original_price_lin).visibility = View.GONE
        }else{
            contentView.findViewById<LinearLayout>(R.id.op_lin_reduction).visibility = View.VISIBLE
            contentView.findViewById<CardView>(R.id.op_original_price_lin).visibility = View.VISIBLE
        }
        contentView.findViewById<TextView>(R.id.op_pay_reduction).text = "立减${vipDataBean.channel[0].discount}元"
        contentView.findViewById<TextView>(R.id.op_original_price).text = "¥${StringUtil.ifMoney(mMoney)}"
        contentView.findViewById<TextView>(R.id.op_original_price).paint.isAntiAlias = true
        contentView.findViewById<TextView>(R.id.op_original_price).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG

        // The sheet is half the display height; a 1920 px display gives 960.
        val mHeight = window.windowManager.defaultDisplay.height //窗口高度
        val vipPWBuilder = CustomPopWindow.PopupWindowBuilder(this)
            .setView(contentView)
            .size(WindowManager.LayoutParams.MATCH_PARENT, (mHeight*0.5).toInt())
            .setOnDissmissListener(PopupWindow.OnDismissListener { bgAlpha(1f) })
            .setAnimationStyle(R.style.PopAnimation)
            .create()
            .showAtLocation(parent, Gravity.BOTTOM, 0, 0)

        //微信支付
        if (vipDataBean.channel[0].is_pay_wx==1){
            contentView.findViewById<ImageView>(R.id.op_weChat_payment).visibility = View.VISIBLE
            contentView.findViewById<LinearLayout>(R.id.op_weChat_payment_item).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.op_line).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.op_original_price).visibility = View.GONE
        }else{
            contentView.findViewById<ImageView>(R.id.op_weChat_payment).visibility = View.GONE
            contentView.findViewById<LinearLayout>(R.id.op_weChat_payment_item).visibility = View.GONE
            contentView.findViewById<View>(R.id.op_line).visibility = View.GONE
        }

        // When Alipay is enabled it is preselected at the discounted price, even if WeChat is also
        // enabled.
        if (vipDataBean.channel[0].is_pay_ali==1){
            contentView.findViewById<ImageView>(R.id.op_aliPay).visibility = View.VISIBLE
            contentView.findViewById<LinearLayout>(R.id.op_aliPay_item).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.op_original_price).visibility = View.VISIBLE

            if (vipDataBean.channel[0].discount.equals("0.00")){
                contentView.findViewById<LinearLayout>(R.id.op_lin_reduction).visibility = View.GONE
                contentView.findViewById<CardView>(R.id.op_original_price_lin).visibility = View.GONE
            }else{
                contentView.findViewById<LinearLayout>(R.id.op_lin_reduction).visibility = View.VISIBLE
                contentView.findViewById<CardView>(R.id.op_original_price_lin).visibility = View.VISIBLE
            }

            // Example: mMoney "30" minus discount "5.00" gives 25.0, shown through
            // StringUtil.ifMoney. A non-numeric discount throws NumberFormatException.
            val price = mMoney.toDouble() - vipDataBean.channel[0].discount.toDouble()
            contentView.findViewById<Button>(R.id.op_button).text = "支付宝支付：" + StringUtil.ifMoney(price.toString()) + "元"
            contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(price.toString())
            contentView.findViewById<ImageView>(R.id.op_aliPay).isSelected = true
            vipType = 2
        }else{
            contentView.findViewById<ImageView>(R.id.op_aliPay).visibility = View.GONE
            contentView.findViewById<LinearLayout>(R.id.op_aliPay_item).visibility = View.GONE
            contentView.findViewById<View>(R.id.op_line).visibility = View.GONE

            // With Alipay off, WeChat is preselected at the full mMoney. With both off, the button
            // shows the paused label and vipType stays 3.
            if (vipDataBean.channel[0].is_pay_wx==1){
                contentView.findViewById<Button>(R.id.op_button).text = "微信支付：" + StringUtil.ifMoney(mMoney) + "元"
                contentView.findViewById<ImageView>(R.id.op_weChat_payment).isSelected = true
                contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(mMoney)
                vipType = 1
            }else{
                contentView.findViewById<Button>(R.id.op_button).text = "暂停支付业务"
                vipType = 3
            }
        }

        /**
         * 关闭弹窗
         */
        contentView.findViewById<LinearLayout>(R.id.op_pay_close).click {
            vipPWBuilder.dissmiss()
        }
        /**
         * 支付宝选中
         */
        contentView.findViewById<LinearLayout>(R.id.op_aliPay_item).click {
            // The discount is applied only when the WeChat flag is 1. Otherwise the full mMoney is
            // shown and the WeChat row and original price are hidden.
            var price:Double
            if (vipDataBean.channel[0].is_pay_wx==1){
                price = mMoney.toDouble() - vipDataBean.channel[0].discount.toDouble()
                contentView.findViewById<ImageView>(R.id.op_weChat_payment).isSelected = false
            }else{
                price = mMoney.toDouble()
                contentView.findViewById<ImageView>(R.id.op_weChat_payment).visibility = View.GONE
                contentView.findViewById<LinearLayout>(R.id.op_weChat_payment_item).visibility = View.GONE
                contentView.findViewById<View>(R.id.op_line).visibility = View.GONE
                contentView.findViewById<TextView>(R.id.op_original_price).visibility = View.GONE
            }

            contentView.findViewById<Button>(R.id.op_button).text = "支付宝支付：" + StringUtil.ifMoney(price.toString()) + "元"
            contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(price.toString())
            contentView.findViewById<ImageView>(R.id.op_aliPay).isSelected = true
            vipType = 2
        }
        /**
         * 微信选中
         */
        contentView.findViewById<LinearLayout>(R.id.op_weChat_payment_item).click {
            // With Alipay enabled, this switches to WeChat at the full price. Otherwise it only
            // makes the WeChat icon visible, and vipType keeps its value.
            if (vipDataBean.channel[0].is_pay_ali==1){
                contentView.findViewById<Button>(R.id.op_button).text = "微信支付：" + StringUtil.ifMoney(mMoney) + "元"
                contentView.findViewById<ImageView>(R.id.op_aliPay).isSelected = false
                contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(mMoney)
                vipType = 1
            }else{
                contentView.findViewById<ImageView>(R.id.op_weChat_payment).visibility = View.VISIBLE
            }
            contentView.findViewById<ImageView>(R.id.op_weChat_payment).isSelected = true
        }
        /**
         * 点击支付
         */
        contentView.findViewById<Button>(R.id.op_button)?.also {
            it.click {

                // With pay_version 2, vipType 1 uses the "sand" config, 2 uses "sandH5" and 3
                // shows a toast. Any other pay_version goes straight to "sand" whatever was
                // selected.
                if (pay_version==2){
                    when(vipType){
                        1-> {
                            vipPWBuilder.dissmiss()
                            requestChannel()

                            //杉德微信支付
                            requestConfig(0,"sand")

                        }
                        2->{
                            vipPWBuilder.dissmiss()
                            requestChannel()

                            //杉德支付宝支付
                            requestConfig(0,"sandH5")

                        }
                        else-> showToastFailure("已暂停支付业务")
                    }
                }else{
                    vipPWBuilder.dissmiss()
                    requestChannel()

                    requestConfig(0,"sand")

                }

            }
        }

    }

    /**
     * 调起收银台支付
     */
    internal fun paymentInformation(data: PayItem.Data) {
        // Copies the server order fields and config fields into the cashier JSON, adds the
        // server-provided sign and passes the string to PayUtil.CashierPay.
        var json = JSONObject()
        try {
            json.put("version", data.version)
            json.put("sign_type", "MD5")
            json.put("mer_no", data.mer_no)
            json.put("mer_key", data.mer_key)
            json.put("mer_order_no", data.mer_order_no)
            json.put("create_time", data.create_time)
            json.put("expire_time", data.expire_time)
            json.put("order_amt", data.order_amt)
            json.put("notify_url", data.notify_url)
            json.put("return_url", data.return_url)
            json.put("create_ip", data.create_ip)
            json.put("goods_name", data.goods_name)
            json.put("store_id", data.store_id)
            json.put("product_code", data.product_code)
            json.put("clear_cycle", data.clear_cycle)
            var payExtra = JSONObject()
            // pay_extra is sent as the server's string from the order.
            json.put("pay_extra", data.pay_extra)
            payExtra.put("mer_app_id", config.mer_app_id)
            payExtra.put("openid", config.openid)
            payExtra.put("buyer_id", config.buyer_id)
            payExtra.put("wx_app_id", config.wx_app_id)
            payExtra.put("gh_ori_id", config.gh_ori_id)
            payExtra.put("path_url", config.path_url)
            payExtra.put("miniProgramType", config.miniProgramType)
            json.put("accsplit_flag", config.accsplit_flag)
            json.put("jump_scheme", config.jump_scheme)
            json.put("activity_no", config.activity_no)
            json.put("benefit_amount", config.benefit_amount)
            //拼接参与签名的字符串
            val signKey: String = config.signKey
            val map: MutableMap<String?, String?> = HashMap()
            map["version"] = json.getString("version")
            map["mer_no"] = json.getString("mer_no")
            map["mer_key"] = json.getString("mer_key")
            map["mer_order_no"] = json.getString("mer_order_no")
            map["create_time"] = json.getString("create_time")
            map["order_amt"] = json.getString("order_amt")
            map["notify_url"] = json.getString("notify_url")
            map["create_ip"] = json.getString("create_ip")
            map["store_id"] = json.getString("store_id")
            map["pay_extra"] = json.getString("pay_extra")
            map["accsplit_flag"] = json.getString("accsplit_flag")
            map["sign_type"] = json.getString("sign_type")
            if (!TextUtils.isEmpty(json.optString("activity_no"))) {
                map["activity_no"] = json.getString("activity_no")
            }
            if (!TextUtils.isEmpty(json.optString("benefit_amount"))) {
                map["benefit_amount"] = json.getString("benefit_amount")
            }
            val infoIds: List<Map.Entry<String?, String?>> = MD5Utils.sortMap(map)
            val buf = StringBuilder()
            for ((key, value1) in infoIds) {
                val value2: String? = value1

                buf.append(key).append("=").append(value2).append("&")
            }
            buf.append("key").append("=").append(signKey)
            val preStr = buf.toString()
            // The sign sent is the one that came with the server order.
            json.put("sign", data.sign)

            json.toString()

        } catch (e: Exception) {e.stackTrace}
        // Called after the try block as well, so a caught exception still sends whatever fields
        // were put before it.
        PayUtil.CashierPay(this@BasePayActivity, json.toString())
    }


    /**
     * 调起微信支付
     */
    internal fun wxPay(wechatInfo: WeChatBean) {
        // The API is created with the order's appId. On a WeChat app below PAY_SUPPORTED_SDK_INT
        // no request is sent and nothing is shown.
        val msgApi = WXAPIFactory.createWXAPI(this, wechatInfo.data.appId, false)
        if (msgApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
            try {
                //将用到的微信支付信息封装到PayReq()里
                val payRequest = PayReq()
                payRequest.appId = wechatInfo.data.appId
                payRequest.partnerId = wechatInfo.data.partnerId
                payRequest.prepayId = wechatInfo.data.prepayId
                payRequest.nonceStr = wechatInfo.data.nonceStr
                payRequest.timeStamp = wechatInfo.data.timeStamp
                payRequest.packageValue = wechatInfo.data.packageValue
                payRequest.sign = wechatInfo.data.sign
                payRequest.extData = "app data" // optional
                showToastSuccess("正在为你调起支付")
                //在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
                msgApi.sendReq(payRequest)
            } catch (e: Exception) {
                showToastFailure("异常：" + e.message)
            }
        }
    }


    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result map
     * goes back to the UI thread through mHandler.
     */
    internal fun executePay(payInfo: String) {
        val runnable = Runnable {
            val alipay = PayTask(this@BasePayActivity)
            val result: Map<String, String> = alipay.payV2(payInfo, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        val payThread = Thread(runnable)
        payThread.start()
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's looper. This field is
     * initialised with the activity, so its messages are handled on the main thread, where finish
     * and toasts can run.
     */
    private val mHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    val payResult = PayResult(msg.obj as Map<String?, String?>?)
                    val resultInfo = payResult.result // 同步返回需要验证的信息

                    val resultStatus = payResult.resultStatus
                    // Status "9000" shows success and finishes the activity, "6001" shows
                    // cancelled, "6002" shows a network failure, and any other status shows a
                    // generic failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showToastSuccess("支付成功")
                        finish()
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        showToastFailure("已取消支付")
                    } else {
                        if (TextUtils.equals(resultStatus, "6002")) {
                            showToastFailure("支付失败，网络连接出错")
                        } else {
                            showToastFailure("支付失败")
                        }
                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * Registers the order's wxAppId, then opens the mini program named by ghOriId.
     */
    private fun startWxPay(context: Context, orderInfo: OrderInfo) {
        val wxAppId = orderInfo.wxAppId
        val api: IWXAPI = WXAPIFactory.createWXAPI(context, wxAppId)
        api.registerApp(wxAppId)
        val mReq: WXLaunchMiniProgram.Req? = WXLaunchMiniProgram.Req()
        mReq!!.userName = orderInfo.ghOriId // 填小程序原始id
        // "token_id=" is appended directly to pathUrl, so pathUrl is expected to carry its own "?"
        // or "&".
        mReq.path = orderInfo.pathUrl + "token_id=" + orderInfo.tokenId //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        var miniProgramType = orderInfo.miniProgramType

        // miniProgramType arrives as a string, and toInt throws on a non-numeric value.
        mReq.miniprogramType = miniProgramType.toInt()
        api.sendReq(mReq)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null Intent ends handling for both request codes.
        if (data == null) {
            return
        }

        // Only RESULT_OK results are handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == PAY_CODE) {
                val orderInfo =
                    data.getSerializableExtra("orderInfo") as OrderInfo
                // A non-empty tokenId opens the mini program. The tradeNo, sandTn and tradeUrl
                // branches take no action.
                if (!TextUtils.isEmpty(orderInfo.tokenId)) {

                    //微信小程序支付
                    startWxPay(this, orderInfo)
                } else if (!TextUtils.isEmpty(orderInfo.tradeNo) || !TextUtils.isEmpty(
                        orderInfo.sandTn
                    )
                ) {

                    //支付宝H5，银联支付等需要跳转页面的支付
                } else if (!TextUtils.isEmpty(orderInfo.tradeUrl)) {

                    //有url时，打开微信h5，或者支付宝H5支付

                }
            } else if (requestCode == UNION_CODE) {
                /**
                 * 注意下面的解析方式仅仅只是返回码的简单解析,若有其他业务需求可根据需求自行解析
                 */
                val bundle = data.extras ?: return
                /**
                 * 返回结果示例
                 * success 银联支付成功
                 * fail 支付失败
                 * cancel 用户取消支付
                 */
                val result: String? = bundle.getString("pay_result") //银联支付返回码
                // pay_result is matched case-insensitively. A null or unlisted value shows "支付异常"
                // in the dialog.
                var value = ""
                if (result != null) {
                    if (result.equals("success", ignoreCase = true)) {
                        value = "支付成功"
                    } else if (result.equals("fail", ignoreCase = true)) {
                        value = "支付失败"
                    } else if (result.equals("cancel", ignoreCase = true)) {
                        value = "用户取消支付"
                    } else {
                        value = "支付异常"
                    }
                } else {
                    value = "支付异常"
                }
                val dialog = AlertDialog.Builder(this)
                dialog.setMessage(value)
                dialog.setInverseBackgroundForced(true)
                dialog.setNegativeButton("确定") { dialog, which -> dialog.dismiss() }
                dialog.create().show()
            }
        }
    }
}
