/*
 * A singleton that passes postJson on to OkHttpUtils and relays its outcome to the caller's own
 * HttpCallBack, so the caller gets onSuccess or onError on the main thread, as OkHttpUtils posts
 * them.
 */
package com.lannezo.tpgszh.utils

import org.json.JSONObject

class DownloadUtils private constructor() {

    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String?)
    }

    fun postJson(url: String, json: String, callBack: HttpCallBack) {
        OkHttpUtils.instance.postJson(url, json, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) = callBack.onSuccess(data)
            override fun onError(meg: String?) = callBack.onError(meg)
        })
    }

    companion object {
        @JvmField
        val instance = DownloadUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
