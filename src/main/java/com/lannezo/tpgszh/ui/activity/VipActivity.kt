/*
 * Runs a membership purchase screen. It loads three price tiers from a server, lets the user pick
 * a tier and a payment method, and then calls the inherited payment request methods. start() posts
 * the tier and settings requests, whose callbacks fill memberList, the three price cards and the
 * adapters. iniNewPrice copies the chosen tier into the inherited mId, mMoney and mTime fields
 * before any payment call. The phone value is fetched again on every resume and decides whether a
 * bind-phone dialog comes before payment. When the login extra equals "login", leaving the screen
 * clears the token and opens LoginActivity.
 */
package com.lannezo.tpgszh.ui.activity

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
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BasePayActivity
import com.lannezo.tpgszh.bean.ChannelBean
import com.lannezo.tpgszh.bean.ConfigBean
import com.lannezo.tpgszh.bean.PayDataBean
import com.lannezo.tpgszh.bean.PayItem
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.bean.UserDetailBean
import com.lannezo.tpgszh.bean.VipListResponse
import com.lannezo.tpgszh.bean.VipSetBean
import com.lannezo.tpgszh.bean.WeChatBean
import com.lannezo.tpgszh.bean.payBean
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.ui.activity.agreement.VipAgreementActivity
import com.lannezo.tpgszh.ui.activity.home.InformationActivity
import com.lannezo.tpgszh.ui.activity.login.LoginActivity
import com.lannezo.tpgszh.ui.adapter.RightsAdapter
import com.lannezo.tpgszh.ui.adapter.VipPriceAdapter
import com.lannezo.tpgszh.ui.adapter.VipRightsNewAdapter
import com.lannezo.tpgszh.ui.view.CustomPopWindow
import com.lannezo.tpgszh.ui.view.TextDialog
import com.lannezo.tpgszh.utils.APKVersionCodeUtils
import com.lannezo.tpgszh.utils.KeyBoardUtils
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

@Suppress("UNCHECKED_CAST")
class VipActivity : BasePayActivity(){


    /**
     * Receives the full tier list in requestVipList. Its item click both selects a tier and starts
     * the same purchase flow as the buy button.
     */
    private val priceAdapter = VipPriceAdapter()  //价格adapter
    
    /**
     * Starts empty, so an iniNewPrice call made before the list response only updates highlights.
     * requestVipList replaces it with a new list rather than adding to it.
     */
    private var memberList:List<VipListResponse.DataBean> = ArrayList() // 实例化价格集合
    /**
     * The same list object is handed to VipRightsNewAdapter in initView, and initData clears and
     * refills it in place.
     */
    private var rightsListNew = mutableListOf<PublicBean>() //会员专属权益集合
    /**
     * Filled by initData with five numbered notes and shown by RightsAdapter.
     */
    private var remarkList = mutableListOf<PublicBean>() //会员须知集合

    private var p = -1


    /**
     * Stays true until the first non-null tier list response sets mId from tier 0, so that
     * one-time default runs only once.
     */
    private var state = true
    private var po = 0
    /**
     * Taken from the "login" intent extra. Only the exact value "login" turns on the token
     * clearing and LoginActivity redirect on back.
     */
    private var login = "noLogin"

    /**
     * 1 means WeChat and 2 means Alipay, as set by iniNewPay. Any other value reaches the else
     * branch of the purchase checks and only shows a failure toast.
     */
    var payType = 1
    /**
     * Sent as "level" in the tier list request. An intent extra replaces the default "1" in
     * initView.
     */
    var level = "1"
    /**
     * An empty string means no bound mobile. While SaveUtil.getExamine() is false, an empty phone
     * makes every purchase tap open the bind dialog instead of paying.
     */
    var phone = ""


    //登陆后
    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        if (login =="login"){
        }

        // Fetched on each resume, so after the user binds a phone in InformationActivity and
        // returns, phone is current before the next purchase tap.
        requestUserDetail()

        hideLoading()

    }

    /**
     * Posts the stored token and parses the reply as UserDetailBean.
     */
    private fun requestUserDetail(){
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestUserDetail(), json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test","用户详情 data:${data}")
                val mBean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                // A reply without data returns early and leaves phone as it was. A null mobile
                // resets phone to "", which brings the bind dialog back.
                if (mBean.data==null){return}
                if (mBean.data.mobile!=null){
                    phone = mBean.data.mobile
                }else{
                    phone = ""
                }

            }

            // A failed request leaves phone unchanged.
            override fun onError(meg: String?) {


            }
        })
    }

    /**
     * Sets the toolbar, reads the intent extras, and wires up the purchase buttons, the payment
     * method rows, the three price cards and the two list adapters.
     */
    override fun initView() {
        findViewById<TextView>(R.id.toolbar_vip).text = "开通会员"

        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.also {
            it.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.black_back))
        }

        // Each extra is read only when present, so the field defaults "noLogin" and "1" hold
        // otherwise.
        if (intent.getStringExtra("login") !=null){
            login = intent.getStringExtra("login")!!
        }

        if (intent.getStringExtra("level") !=null){
            level = intent.getStringExtra("level")!!
        }

        // Same behaviour as onBackPressed, so both the toolbar arrow and the system back key
        // follow the login rule.
        findViewById<ImageButton>(R.id.toolbar_left_image_back).setOnClickListener {
            //登录状态点击返回键，去登录
            if (login == "login"){
                //清空Token
                SaveUtil.setToken(null)
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }else{
                finish()
            }
        }
        //购买会员
        findViewById<LinearLayout>(R.id.btnNewPurchase).click {

            // When the inherited operateLock's doing check returns false for this view, the tap is
            // ignored.
            if (!operateLock.doing(it)) {
                //失败
                return@click
            }else{
                //成功
                if(!SaveUtil.getExamine()&&phone==""){
                    getDialog()
                }else{
                    // For pay_version 2, the first channel's value for the chosen method goes to
                    // requestConfig. For example, payType 2 passes channel[0].pay_ali with type 2.
                    // Any other version calls requestChannel and then requestConfig(0, "sand").
                    if (pay_version==2){
                        when(payType){
                            1->{
                                requestConfig(payType,vipDataBean.channel[0].pay_wx)
                            }
                            2->{
                                requestConfig(payType,vipDataBean.channel[0].pay_ali)
                            }
                            else-> showToastFailure("已暂停支付业务")
                        }
                    }else{
                        requestChannel()
                        requestConfig(0,"sand")
                    }
                }
            }
        }
        //vip协议
        findViewById<TextView>(R.id.vip_agreement_new).click {
            startActivity(Intent(this, VipAgreementActivity::class.java))
        }

        priceAdapter.setOnItemClickListener(object : VipPriceAdapter.OnItemClickListener{
            override fun onItemClick(pos: Int,view: View) {
                // The tier fields are copied from the clicked item before the lock check, so the
                // selection changes even when the lock then rejects the purchase.
                mId = priceAdapter.data[pos].id
                mMoney = priceAdapter.data[pos].money
                mTime = priceAdapter.data[pos].day_time
                if (!operateLock.doing(view)) {
                    //失败
                    return
                }else{
                    //成功
                    if(!SaveUtil.getExamine()&&phone==""){
                        getDialog()
                    }else{
                        if (pay_version==2){
                            when(payType){
                                1->{
                                    requestConfig(payType,vipDataBean.channel[0].pay_wx)
                                }
                                2->{
                                    requestConfig(payType,vipDataBean.channel[0].pay_ali)
                                }
                                else-> showToastFailure("已暂停支付业务")
                            }
                        }else{
                            requestChannel()
                            requestConfig(0,"sand")
                        }
                    }
                }
            }
        })

        //默认选中第一个
        iniNewPrice(0)
        // Defaults the highlight to the first card and to WeChat. Before the tier list arrives,
        // iniNewPrice(0) only changes view states.
        iniNewPay(1)
        findViewById<LinearLayout>(R.id.payWX).click { iniNewPay(1) }
        findViewById<LinearLayout>(R.id.payAlipay).click { iniNewPay(2) }

        // The three fixed cards map to tier indexes 0, 1 and 2 of memberList.
        findViewById<LinearLayout>(R.id.newLinPrice1).click { iniNewPrice(0) }
        findViewById<LinearLayout>(R.id.newLinPrice2).click { iniNewPrice(1) }
        findViewById<LinearLayout>(R.id.newLinPrice3).click { iniNewPrice(2) }
        findViewById<RecyclerView>(R.id.rvRights).adapter = VipRightsNewAdapter().apply { setList(rightsListNew) }
        findViewById<RecyclerView>(R.id.rvRemark).adapter = RightsAdapter().apply { setList(remarkList) }
    }

    /**
     * Asks whether to bind a phone. Confirm opens InformationActivity, and onResume then refetches
     * phone. Cancel goes ahead without binding; with pay_version 2 it follows the same
     * WeChat/Alipay choice as the buy button.
     */
    fun getDialog(){
        TextDialog(this)
            .setTitle("提示")
            .setContent("是否绑定手机号")
            .setContent1("(游客账号可默认该设备用户ID进行支付)")
            .setConfirmText("确定")
            .setCancelText("取消")
            .setOnCancelListener(object : TextDialog.OnCancelListener{
                override fun onCancel() {
                    if (pay_version==2){
                        when(payType){
                            1->{
                                requestConfig(payType,vipDataBean.channel[0].pay_wx)
                            }
                            2->{
                                requestConfig(payType,vipDataBean.channel[0].pay_ali)
                            }
                            else-> showToastFailure("已暂停支付业务")
                        }
                    }else{
                        // For versions other than 2, cancel calls requestChannel only.
                        requestChannel()
                    }
                }


            })
            .setOnClickListener(object : TextDialog.OnClickListener{
                override fun onClick(etContent: EditText) {
                    startActivity(Intent(this@VipActivity, InformationActivity::class.java))
                }
            })
            .show()
    }

    /**
     * Marks one of the two method icons as selected and stores i in payType. A value other than 1
     * or 2 is still stored but changes no icon.
     */
    private fun iniNewPay(i:Int){
        when(i){
            1->{
                //微信
                findViewById<ImageView>(R.id.pay1).isSelected = true
                findViewById<ImageView>(R.id.pay2).isSelected = false
            }
            2->{
                //支付宝
                findViewById<ImageView>(R.id.pay1).isSelected = false
                findViewById<ImageView>(R.id.pay2).isSelected = true
            }
        }
        payType = i
    }

    /**
     * Highlights card i and shows only its check mark. Once memberList has data, it also copies
     * tier i into mId, mMoney and mTime. i must be below memberList's size.
     */
    private fun iniNewPrice(i:Int){
        when(i){
            0->{
                findViewById<LinearLayout>(R.id.newLinPrice1).isSelected = true
                findViewById<LinearLayout>(R.id.newLinPrice2).isSelected = false
                findViewById<LinearLayout>(R.id.newLinPrice3).isSelected = false
                findViewById<ImageView>(R.id.newSelect1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.newSelect2).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.newSelect3).visibility = View.INVISIBLE
            }
            1->{
                findViewById<LinearLayout>(R.id.newLinPrice1).isSelected = false
                findViewById<LinearLayout>(R.id.newLinPrice2).isSelected = true
                findViewById<LinearLayout>(R.id.newLinPrice3).isSelected = false
                findViewById<ImageView>(R.id.newSelect1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.newSelect2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.newSelect3).visibility = View.INVISIBLE
            }
            2->{
                findViewById<LinearLayout>(R.id.newLinPrice1).isSelected = false
                findViewById<LinearLayout>(R.id.newLinPrice2).isSelected = false
                findViewById<LinearLayout>(R.id.newLinPrice3).isSelected = true
                findViewById<ImageView>(R.id.newSelect1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.newSelect2).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.newSelect3).visibility = View.VISIBLE
            }
        }
        if (memberList.size==0){}else{
            mId = memberList!![i].id
            mMoney = memberList!![i].money
            mTime = memberList!![i].day_time
            // newPrice shows tier i's money formatted by StringUtil.ifMoney. newTime shows the
            // tier's price field as text.
            findViewById<TextView>(R.id.newPrice).text = StringUtil.ifMoney(memberList!![i].money).toString()
            findViewById<TextView>(R.id.newTime).text = memberList!![i].price.toString()
        }

    }




    /**
     * Rebuilds the fixed lists: eight rights, each with an icon and a label, and five numbered
     * purchase notes.
     */
    override fun initData() {

        rightsListNew.clear()
        rightsListNew.add(PublicBean(R.drawable.img_rights_new1, "一键转换"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new2, "图片压缩"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new3, "免除广告"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new4, "专属客服"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new5, "个性设置"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new6, "超低价格"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new7, "无限下载"))
        rightsListNew.add(PublicBean(R.drawable.img_rights_new8, "超快速度"))

        remarkList.clear()
        remarkList.add(PublicBean(1, "1.购买会员需先查看会员专属权益；"))
        remarkList.add(PublicBean(2, "2.软件为录屏工具，如有问题联系客服；"))
        remarkList.add(PublicBean(3, "3.客服工作时间9：00-18：00；"))
        remarkList.add(PublicBean(4, "4.活动最终解释权归公司所有；"))
        remarkList.add(PublicBean(5, "5.客服邮箱：support@mail.example;"))
    }


    /**
     * Each listed request method posts and returns without waiting. Their callbacks may run in any
     * order, and the screen is filled in as each one answers.
     */
    override fun start() {
        requestVipList()
        requestVipSet()
        requestData()
        payVersion()
    }

    /**
     * Sends token, app_id and level, and fills the tier cards from the reply.
     */
    private fun requestVipList() {

        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("app_id",328)
        json.put("level",level)
        // Logs a copy of the request with the token removed, so the token itself is not written to
        // the log.
        Logger.d("test","会员列表 data:${JSONObject(json.toString()).apply { remove("token") }}")
        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestVipList(), json.toString(), object : OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                Logger.d("test","会员列表 data:${data}")
                val mBean = Gson().fromJson(data.toString(), VipListResponse::class.java)


                // Each non-null reply resets the selection to tier 0 and WeChat, replacing
                // whatever the user had picked. The code reads indexes 0 to 2 directly, so the
                // reply needs at least three tiers.
                if (mBean.data != null) {
                    memberList = mBean.data

                    //默认选中第一个
                    if (state){
                        mId = mBean.data[0].id
                        state = false
                    }
                    iniNewPrice(0)
                    iniNewPay(1)

                    // Each card shows "￥" plus the formatted money and, below it, the tier title.
                    findViewById<TextView>(R.id.newPrice1).text = "￥" + StringUtil.ifMoney(mBean.data[0].money)
                    findViewById<TextView>(R.id.newPrice2).text = "￥" + StringUtil.ifMoney(mBean.data[1].money)
                    findViewById<TextView>(R.id.newPrice3).text = "￥" + StringUtil.ifMoney(mBean.data[2].money)
                    findViewById<TextView>(R.id.newDay1).text = mBean.data[0].title.toString()
                    findViewById<TextView>(R.id.newDay2).text = mBean.data[1].title.toString()
                    findViewById<TextView>(R.id.newDay3).text = mBean.data[2].title.toString()


                    val price0 = StringUtil.ifMoney(mBean.data[0].originalMoney).toDouble()
                    val newPrice0 = StringUtil.ifMoney(mBean.data[0].money).toDouble()

                    val price1 = StringUtil.ifMoney(mBean.data[1].originalMoney).toDouble()
                    val newPrice1 = StringUtil.ifMoney(mBean.data[1].money).toDouble()

                    val price2 = StringUtil.ifMoney(mBean.data[2].originalMoney).toDouble()
                    val newPrice2 = StringUtil.ifMoney(mBean.data[2].money).toDouble()


                    // The adapter receives all tiers, not just the first three.
                    priceAdapter.setList(mBean.data)
                    priceAdapter.notifyDataSetChanged()

                }


            }

            override fun onError(meg: String?) {
                Logger.d("test","会员列表+++++++++++++ meg:${meg}")
            }
        })
    }

    /**
     * 获取支付设置
     */
    private fun requestVipSet() {
        // Posts the token and, when the reply carries data, shows bgNew and news and hides vipImg.
        // hideLoading runs on both success and error.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        OkHttpUtils.getInstance().postJson(ApiConfig.getRequestVipSet(), json.toString(), object : OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                val mBean = Gson().fromJson(data.toString(), VipSetBean::class.java)
                mBean.data?.also {
                    if (it.data.is_head == 1){
                        findViewById<ImageView>(R.id.bgNew).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.vipImg).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.news).visibility = View.VISIBLE
                    }else{
                        findViewById<ImageView>(R.id.bgNew).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.vipImg).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.news).visibility = View.VISIBLE
                    }
                }
                hideLoading()
            }

            override fun onError(meg: String?) {
                Logger.d("test","获取支付信息 meg:${meg}")
                hideLoading()
            }
        })
    }

    /**
     * Refetches the user detail only when the screen was opened with the "login" extra.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        if (login =="login"){
            requestUserDetail()
        }
        if (uri != null) {
            val payCode = uri.getQueryParameter("payCode")
        }
    }

    /**
     * 键盘失去焦点
     * */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // KeyBoardUtils is called before every touch is dispatched. The event itself still goes to
        // super unchanged.
        KeyBoardUtils.isSoftInputShow(this)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 返回键
     * */
    override fun onBackPressed() {
        // When login is "login", the token is cleared before LoginActivity starts, so the user
        // must sign in again. Otherwise the screen just closes.
        if (login =="login"){
            //清空Token
            SaveUtil.setToken(null)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }else{
            finish()
        }

    }


    /**
     * Supplies the layout that holds every view id looked up in this activity.
     */
    override fun layoutId(): Int {
        return R.layout.activity_vip
    }
}
