/*
 * Builds the account page: a header with avatar, nickname and membership status, a version label
 * and a menu list of account actions. The stored token in SaveUtil is the shared state that
 * decides every branch: getUser (run on each onResume) fetches the user detail when a token exists
 * and fills the header, or shows a logged-out placeholder when it does not. Actions that need an
 * account call loginUserAccount when no token is stored; that method posts device identifiers,
 * saves the returned token and calls getUser again. Logging out clears the token and also calls
 * getUser. getUser always ends in initList, so the menu is rebuilt after every state change.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.annotation.SuppressLint
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseApplication
import com.lannezo.tpgszh.base.BaseFragment
import com.lannezo.tpgszh.bean.LoginBean
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.bean.UserDetailBean
import com.lannezo.tpgszh.bean.UserEdit
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.ui.activity.CustomerServiceActivity
import com.lannezo.tpgszh.ui.activity.FeedbackActivity
import com.lannezo.tpgszh.ui.activity.VipListActivity
import com.lannezo.tpgszh.ui.activity.agreement.ClauseActivity
import com.lannezo.tpgszh.ui.activity.agreement.PrivateActivity
import com.lannezo.tpgszh.ui.adapter.MineAdapter
import com.lannezo.tpgszh.ui.view.CircleImageView
import com.lannezo.tpgszh.utils.APKVersionCodeUtils
import com.lannezo.tpgszh.utils.DateUtil
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.click
import com.lannezo.tpgszh.utils.isNotNull
import com.google.gson.Gson
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.mumu.dialog.MMAlertDialog
import com.umeng.analytics.MobclickAgent
import com.ut.device.UTDevice

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Home4Fragment : BaseFragment() {
    /**
     * Menu entries in display order. The item click handler reads this list by position, so it
     * must stay the same list that initList hands to the adapter.
     */
    private val mList: MutableList<PublicBean> = ArrayList()
    private var mAdapter = MineAdapter()
    /**
     * Account id taken from the last successful user-detail response and sent as "id" by
     * requestLogout; stays 0 until a detail load succeeds.
     */
    private var userId = 0
    companion object {
        fun newInstance() = Home4Fragment()
    }

    override fun layoutId(): Int {
        return R.layout.layout_home_4
    }

    override fun initData() {
        initList()

    }

    /**
     * Rebuilds the menu from scratch. The clear comes first so that repeated calls (one per
     * getUser) do not pile up duplicates. The result is five entries when logged out and six when
     * a token is present, because the exit entry is added only then.
     */
    fun initList(){
        mList.clear()
        mList.add(PublicBean(R.drawable.img_mine_vip, "会员权益"))
        mList.add(PublicBean(R.drawable.img_mine_selete, "个性设置"))
        mList.add(PublicBean(R.drawable.img_mine_private, "隐私协议"))
        mList.add(PublicBean(R.drawable.img_mine_register, "用户协议"))
        mList.add(PublicBean(R.drawable.img_mine_phone, "联系客服"))
        if (SaveUtil.token.isNotNull()){
            mList.add(PublicBean(R.drawable.img_mine_exit, "退出账户"))
        }
        mAdapter.setList(mList)
    }

    /**
     * Refetches the user on every resume, so the header is reloaded each time this page becomes
     * visible again.
     */
    override fun onResume() {
        super.onResume()
        getUser()
        // Paired with the onPause call below so the analytics page session opens and closes with
        // the fragment.
        MobclickAgent.onResume(activity);
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(activity);
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // When logged in, opens the profile screen. Otherwise it only starts the device login, so
        // the user has to tap again once the token has arrived.
        view?.findViewById<LinearLayout>(R.id.lvInformation).click {
            if (SaveUtil.token.isNotNull()){
                startActivity(Intent(activity, InformationActivity::class.java))
            }else{
                loginUserAccount()
            }
        }
        view?.findViewById<CardView>(R.id.go_vip).click {
            if (SaveUtil.token.isNotNull()){
                // Analytics event "user_click" with the clicked target under the "name" key, here
                // the fixed value "VIP".
                var eventValue: MutableMap<String, String> = HashMap()
                eventValue.put("name", "VIP")
                MobclickAgent.onEvent(activity, "user_click", eventValue)
                startActivity(Intent(activity, VipListActivity::class.java))
            }else{
                loginUserAccount()
            }
        }
        initClick()
        // The two lookups use !! and throw if the fragment has no view or the layout lacks rvMine.
        view?.findViewById<RecyclerView>(R.id.rvMine)!!.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.rvMine)!!.adapter = mAdapter
        // Dispatch goes by label text, not position, so every label below must match the strings
        // added in initList character for character. Each click is first logged as a "user_click"
        // event carrying that label.
        mAdapter.setOnItemClickListener { _, _, position ->
            var eventValue: MutableMap<String, String> = HashMap()
            eventValue.put("name", mList[position].content)
            MobclickAgent.onEvent(activity, "user_click", eventValue)
            when (mList[position].content) {
                "个性设置" -> {
                    if (SaveUtil.token.isNotNull()){
                        startActivity(Intent(activity, InformationActivity::class.java))
                    }else{
                        loginUserAccount()
                    }
                }
                "隐私协议" -> {
                    startActivity(Intent(activity, PrivateActivity::class.java))
                }
                "会员权益" -> {
                    if (SaveUtil.token.isNotNull()){
                        startActivity(Intent(activity, VipListActivity::class.java))
                    }else{
                        loginUserAccount()
                    }
                }
                "用户协议" -> {
                    startActivity(Intent(activity, ClauseActivity::class.java))
                }
                "意见反馈", "申诉退款" -> {
                    if (SaveUtil.token.isNotNull()){
                        startActivity(Intent(activity, FeedbackActivity::class.java))
                    }else{
                        loginUserAccount()
                    }
                }
                "联系客服" -> {
                    startActivity(Intent(activity, CustomerServiceActivity::class.java))
                }
                "退出账户" -> {
                    // The exit confirmation only clears the local token and makes no server call.
                    // getUser then shows the logged-out header and rebuilds the menu without the
                    // exit entry.
                    MMAlertDialog.showDialog(activity, "提示", "是否要退出当前账号？",
                        "取消", "退出", false,
                        { dialog, which -> dialog.dismiss() },
                        { dialog, which ->
                            run {
                                SaveUtil.token = null
                                getUser()
                                dialog.dismiss()
                            }
                        })
                }
                "注销账户" -> {
                    MMAlertDialog.showDialog(activity, "提示", "是否要注销当前账号？",
                        "取消", "确定", false,
                        { dialog, which -> dialog.dismiss() },
                        { dialog, which ->
                            run {
                                requestLogout()
                                dialog.dismiss()
                            }
                        })
                }
            }
        }
    }

    /**
     * Wires the header's logout icon, sets the version label and handles the avatar tap. Called
     * from initView, which means the view must already exist for the !! below.
     */
    private fun initClick(){
        // Does nothing when logged out. When logged in, it opens the same local-only exit
        // confirmation as the menu entry.
        view?.findViewById<ImageView>(R.id.logout).click {
            if (SaveUtil.token.isNotNull()){
                MMAlertDialog.showDialog(activity, "提示", "是否要退出当前账号？",
                    "取消", "退出", false,
                    { dialog, which -> dialog.dismiss() },
                    { dialog, which ->
                        run {
                            SaveUtil.token = null
                            getUser()
                            dialog.dismiss()
                        }
                    })
            }
        }
        // For a version name of "1.2.0" the label reads "版本号:V1.2.0".
        view?.findViewById<TextView>(R.id.edition)!!.text = "版本号:" + "V" + APKVersionCodeUtils.getVerName(activity)
        // When logged in, asks for the MANAGE_EXTERNAL_STORAGE permission and hands the result to
        // a callback that receives this fragment. When logged out, it starts the device login
        // instead.
        view?.findViewById<CircleImageView>(R.id.head_view).click {
            if (SaveUtil.token.isNotNull()){
                XXPermissions.with(activity)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .request(Home4AvatarPermissionCallback(this@Home4Fragment))
            }else{
                loginUserAccount()
            }
        }
    }

    /**
     * Account-deletion request carrying the token and the userId stored by getUser. The token is
     * cleared, and the page refreshed, only when the response status is 1. On a network error, or
     * any other status, the user stays logged in.
     */
    private fun requestLogout(){
        if (isNotNull(SaveUtil.token)) {
            var json = JSONObject()
            json.put("token", SaveUtil.token)
            json.put("id", userId)
            OkHttpUtils.getInstance()
                .postJson(ApiConfig.requestLogout,
                    json.toString(),
                    object : OkHttpUtils.HttpCallBack {
                        override fun onSuccess(data: JSONObject) {
                            Logger.d("test", "注销账户 data:$data")
                            var mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                            if (mUserEditBean.status != 1) return
                            SaveUtil.token = null
                            getUser()
                        }

                        override fun onError(meg: String?) {
                            Logger.d("test", "注销账户 meg:$meg")

                        }
                    })
        }
    }

    @Throws(JSONException::class)
    private fun editName(content: String){
        if (isNotNull(SaveUtil.token)) {
            var json = JSONObject()
            json.put("token", SaveUtil.token)
            json.put("name", content)
            json.put("avatar", null)
            OkHttpUtils.getInstance()
                .postJson(ApiConfig.requestUserEdit,
                    json.toString(),
                    object : OkHttpUtils.HttpCallBack {
                        @SuppressLint("SetTextI18n")
                        override fun onSuccess(data: JSONObject) {
                            Logger.d("test", "用户详情 data:$data")
                            var mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                            if (mUserEditBean.status != 1) return
                            if (SaveUtil.token.isNotNull()){
                                view?.findViewById<TextView>(R.id.tvName)?.text = "昵称：" + content
                            }

                        }

                        override fun onError(meg: String?) {
                            Logger.d("test", "用户详情 meg:$meg")

                        }
                    })
        }
    }


    /**
     * With a token, posts it to the user-detail endpoint and fills the header from the response.
     * Without one, it resets the header to the logged-out state at once. Both paths end with
     * initList.
     */
    fun getUser() {
        if (isNotNull(SaveUtil.token)) {
            var json = JSONObject()
            json.put("token", SaveUtil.token)
            OkHttpUtils.getInstance()
                .postJson(ApiConfig.requestUserDetail,
                    json.toString(),
                    object : OkHttpUtils.HttpCallBack {
                        @SuppressLint("SetTextI18n")
                        override fun onSuccess(data: JSONObject) {
                            Logger.d("test", "用户详情 data:$data")
                            var mUserDetailBean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                            // A response without data returns early, leaving the header and menu
                            // as they were.
                            if (mUserDetailBean.data == null) {
                                return
                            }
                            // Glide is bound to the application context rather than the fragment.
                            // The view check keeps the !! lookup from running after the view is
                            // gone.
                            if (view != null) Glide.with(BaseApplication.mContext)
                                .load(mUserDetailBean.data.avatar)
                                .into(view?.findViewById<ImageView>(R.id.head_view)!!)
                            view?.findViewById<TextView>(R.id.tvName)?.text = "昵称：" + mUserDetailBean.data.name
                            userId = mUserDetailBean.data.id
                            // The status line has three cases. Type 7 shows the remaining use
                            // count, for example "还剩3次使用次数" for remain_num 3. Types 13 and 6 show
                            // the fixed lifetime label. Any other type shows the expiry time when
                            // member_time is set, or the upgrade prompt when it is not.
                            if (mUserDetailBean.data.member_type == 7){
                                view?.findViewById<TextView>(R.id.tvTime)?.text = "还剩" + mUserDetailBean.data.remain_num + "次使用次数"
                            }else if (mUserDetailBean.data.member_type == 13 || mUserDetailBean.data.member_type == 6){
                                view?.findViewById<TextView>(R.id.tvTime)?.text = "终身会员"
                            }else{
                                if (mUserDetailBean.data.member_time != null){
                                    // member_time is treated as seconds and multiplied into
                                    // milliseconds as a Long before formatting, so a value of 60
                                    // becomes "60000" and the product cannot overflow Int.
                                    view?.findViewById<TextView>(R.id.tvTime)?.text = DateUtil.TimeYMDHM((mUserDetailBean.data.member_time.toInt() * 1000L).toString())
                                }else{
                                    view?.findViewById<TextView>(R.id.tvTime)?.text = "升级VIP，享受更多专属特权"
                                }
                            }
                            // Rebuilding the menu here adds the exit entry once a logged-in detail
                            // load has succeeded.
                            initList()
                        }

                        override fun onError(meg: String?) {
                            Logger.d("test", "用户详情 meg:$meg")

                        }
                    })
        }else{
            // Logged-out state: the default avatar, the "请先登录" name prompt and the upgrade text,
            // followed by a menu without the exit entry.
            Glide.with(BaseApplication.mContext)
                .load(R.drawable.img_headview_default)
                .into(view?.findViewById<ImageView>(R.id.head_view)!!)
            view?.findViewById<TextView>(R.id.tvName)?.text = "请先登录"
            view?.findViewById<TextView>(R.id.tvTime)?.text = "升级VIP，享受更多专属特权"
            initList()
        }

    }



    /**
     * Uploads the file at path to the user-edit endpoint. On status 1, the avatar is loaded from
     * the local path rather than from any URL in the response. The image is skipped if the user
     * logged out, or the view was destroyed, while the upload was running.
     */
    fun uploadPhoto(path: String) {
        OkHttpUtils.getInstance()
            .uploadAvatar(ApiConfig.requestUserEdit,File(path),object : OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "用户详情 data:$data")
                    var mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                    if (mUserEditBean.status != 1) return
                    if (SaveUtil.token.isNotNull() && view != null){
                        Glide.with(this@Home4Fragment)
                            .load(path)
                            .into(view?.findViewById<ImageView>(R.id.head_view)!!)
                    }
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "用户详情 meg:$meg")

                }
            })
    }

    /**
     * Logs in with the build flavor as "channel", the device utdid as "mobile_code" and a fixed
     * app_id. The loading dialog is hidden first in both callbacks. A success without data returns
     * and leaves the stored token untouched. An error clears the token, and getUser then shows the
     * logged-out header.
     */
    private fun loginUserAccount() {
        showLoading(activity, "正在登陆中")
        var mobileCode = UTDevice.getUtdid(BaseApplication.mContext)
        var json = JSONObject()
        json.put("channel", APKVersionCodeUtils.getFlavor())
        json.put("mobile_code", mobileCode)
        json.put("app_id", 328)
        Logger.d("test", "loginUserAccount++++++++++++++++ json:$json")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.login,
            json.toString(),
            object :
                OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val mLoginBean: LoginBean = Gson().fromJson(data.toString(), LoginBean::class.java)
                    hideLoading()
                    if (mLoginBean.data == null) return
                     // Storing the token before getUser is required, because getUser chooses
                     // between fetching and the logged-out branch by this value.
                     SaveUtil.token = mLoginBean.data.token
                    getUser()
                }

                override fun onError(meg: String?) {
                    hideLoading()
                    Logger.d("test", "loginUserAccount+++++ meg:$meg")
                    SaveUtil.token = null
                    getUser()
                }
            })
    }

    /**
     * Empty override of the BaseFragment hook; this page does all of its work in initView,
     * initData and onResume.
     */
    override fun start() {
    }

}
