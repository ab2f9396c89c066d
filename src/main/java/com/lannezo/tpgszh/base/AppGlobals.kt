/*
 * Runs the shared device login. It posts the flavor name, the device id from UTDevice and app id
 * 328 to ApiConfig.login, and stores the returned token in SaveUtil.token. The optional callback
 * runs once the request ends, on either path, so callers read SaveUtil.token afterward to see
 * whether the login worked.
 */
package com.lannezo.tpgszh.base

import com.google.gson.Gson
import com.lannezo.tpgszh.bean.LoginBean
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.utils.APKVersionCodeUtils
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.ut.device.UTDevice
import org.json.JSONObject

object AppGlobals {
    // 设备登录: the request of Home4Fragment.loginUserAccount(); done runs on the main thread when it is answered
    fun loginUserAccount(done: (() -> Unit)? = null) {
        val json = JSONObject()
        json.put("channel", APKVersionCodeUtils.getFlavor())
        json.put("mobile_code", UTDevice.getUtdid(BaseApplication.mContext))
        json.put("app_id", 328)
        OkHttpUtils.getInstance().postJson(ApiConfig.login, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val mLoginBean = Gson().fromJson(data.toString(), LoginBean::class.java)
                // A reply whose data is null leaves any earlier token in place; only onError
                // clears it.
                if (mLoginBean.data != null) SaveUtil.token = mLoginBean.data.token
                done?.invoke()
            }

            override fun onError(meg: String?) {
                Logger.d("test", "loginUserAccount+++++ meg:$meg")
                SaveUtil.token = null
                done?.invoke()
            }
        })
    }
}
