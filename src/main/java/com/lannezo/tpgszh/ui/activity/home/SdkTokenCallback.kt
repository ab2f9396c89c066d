/*
 * Receives the SDK login reply for HomeActivity's token request and stores the returned token.
 */
package com.lannezo.tpgszh.ui.activity.home

import com.lannezo.tpgszh.bean.SdkLoginBean
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.google.gson.Gson
import org.json.JSONObject

class SdkTokenCallback : OkHttpUtils.HttpCallBack {
    /**
     * Failures are ignored, so no token is saved and nothing is shown.
     */
    override fun onError(meg: String?) {
    }

    override fun onSuccess(data: JSONObject) {
        Logger.d("test","getSdkToken success")
        val bean = Gson().fromJson<SdkLoginBean>(data.toString(), SdkLoginBean::class.java)
        // If the parsed reply has no token, !! throws NullPointerException before anything is
        // saved.
        SaveUtil.setSdkToken(bean.data.token!!)
    }
}
