/*
 * Base for the app's screens. onCreate sets the content view from layoutId() and then calls
 * initData, initView and start in that order, so a subclass reads its intent extras before views
 * are set up and begins work last. It also keeps at most one loading box, one progress box and one
 * toast at a time. It wraps the token login and the membership check, which both write to
 * SaveUtil.
 */
package com.lannezo.tpgszh.base

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.UserDetailBean
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.ObjectOperateLock
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.isNotNull
import com.mumu.dialog.MMLoading
import com.mumu.dialog.MMToast
import org.json.JSONObject

abstract class BaseActivity : AppCompatActivity() {
    @JvmField
    val TAG: String = this::class.java.simpleName
    private var mmLoading: MMLoading? = null
    private var mmLoadings: MMLoading? = null
    private var mmToast: MMToast? = null
    val operateLock by lazy { ObjectOperateLock() }

    // 获取布局 id
    abstract fun layoutId(): Int

    // 初始化数据
    abstract fun initData()

    // 初始化界面
    abstract fun initView()

    abstract fun start()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initData()
        initView()
        start()
    }

    fun getTAG() = TAG

    // 标题栏
    fun setTop(title: String?) {
        findViewById<TextView>(R.id.toolbar_title)?.text = title
        findViewById<View>(R.id.toolbar_left_image_back)?.setOnClickListener { finish() }
    }

    private fun loading(msg: String?) = MMLoading.Builder(this)
        .setMessage(msg)
        .setCancelable(false)
        .setCancelOutside(false)
        .create()

    fun showLoading() = showLoading("加载中...")

    /**
     * The box cannot be closed by the user, so each showLoading needs a matching hideLoading on
     * every callback path. Calling it again dismisses the old box first, so boxes never stack.
     */
    fun showLoading(msg: String?) {
        mmLoading?.dismiss()
        mmLoading = loading(msg)
        mmLoading!!.show()
    }

    fun hideLoading() {
        if (mmLoading?.isShowing == true) mmLoading?.dismiss()
    }

    // 转换、下载的进度框
    fun showLoadings() = showLoadings("加载中...")

    /**
     * Kept in its own field, so a conversion or download progress box and the ordinary loading box
     * can be shown and hidden independently.
     */
    fun showLoadings(msg: String?) {
        mmLoadings?.dismiss()
        mmLoadings = loading(msg)
        mmLoadings!!.show()
    }

    fun hideLoadings() {
        if (mmLoadings?.isShowing == true) mmLoadings?.dismiss()
    }

    private fun toast(msg: String?, success: Boolean) {
        mmToast?.cancel()
        mmToast = MMToast.Builder(this)
            .setMessage(msg)
            .setSuccess(success)
            .create()
        mmToast?.show()
    }

    fun showToastSuccess(msg: String?) = toast(msg, true)

    fun showToastFailure(msg: String?) = toast(msg, false)

    // 背景透明度
    fun bgAlpha(alpha: Float) {
        // Sets the alpha of the whole window, for example 0.5f while a popup is open and 1f to
        // restore it; the dim flag is added on every call.
        val lp = window.attributes
        lp.alpha = alpha
        window.attributes = lp
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    // 设备登录
    fun getToken(done: (() -> Unit)? = null) {
        // The box is hidden before done runs, whether the login succeeded or failed; callers check
        // SaveUtil.token to tell which.
        showLoading("正在登陆中")
        AppGlobals.loginUserAccount {
            hideLoading()
            done?.invoke()
        }
    }

    // 查询用户是否为会员
    fun requestMember() {
        // With no token the check is skipped. An error or a reply without data leaves
        // SaveUtil.vipType as it was.
        if (!isNotNull(SaveUtil.token)) return
        val json = JSONObject()
        json.put("token", SaveUtil.token)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserDetail, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                val user = bean.data ?: return
                // Types 6 and 13 always count as members. Type 7 counts only while remain_num > 0,
                // so remain_num 0 gives false. Any other type counts while member_time, in
                // seconds, is in the future: "100" becomes 100000 ms, which is before now, so
                // false. A missing or non-numeric time becomes 0 and also gives false.
                SaveUtil.vipType = when (user.member_type) {
                    6, 13 -> true
                    7 -> user.remain_num > 0
                    else -> (user.member_time?.toLongOrNull() ?: 0) * 1000 > System.currentTimeMillis()
                }
            }

            override fun onError(meg: String?) {
                Logger.d(TAG, "requestMember meg:$meg")
            }
        })
    }
}
