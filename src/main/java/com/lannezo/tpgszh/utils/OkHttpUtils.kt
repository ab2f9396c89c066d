/*
 * A singleton OkHttp client for JSON calls. Each public method only builds a Request and hands it
 * to send, which runs it asynchronously and delivers the outcome on the main thread through a
 * Handler. A reply counts as success only with a 2xx status and a body that parses as a JSON
 * object; anything else reaches onError. getFileJson and uploadFileHeader put the service token
 * from SaveUtil into a token header, and uploadAvatar puts the account token into a form field.
 */
package com.lannezo.tpgszh.utils

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class OkHttpUtils private constructor() {

    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String?)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Callbacks are posted to the main looper, so they can touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun postJson(url: String, json: String, callBack: HttpCallBack) {
        // A malformed url makes Request.Builder throw here, on the caller's thread, before any
        // callback runs.
        send(Request.Builder().url(url).post(RequestBody.create(JSON, json)).build(), callBack)
    }

    fun getJson(url: String, map: Map<*, *>, callBack: HttpCallBack) {
        send(Request.Builder().url(query(url, map)).build(), callBack)
    }

    // the conversion service's requests carry its token
    fun getFileJson(url: String, map: Map<*, *>, callBack: HttpCallBack) {
        send(Request.Builder().url(query(url, map)).header("token", SaveUtil.getSdkToken() ?: "").build(), callBack)
    }

    fun uploadFileHeader(url: String, headers: Map<*, *>, name: String, file: File, callBack: HttpCallBack) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, RequestBody.create(STREAM, file))
            .build()
        val builder = Request.Builder().url(url).post(body).header("token", SaveUtil.getSdkToken() ?: "")
        // These are applied after the token, and header() replaces values with the same name, so a
        // "token" key in headers overrides it.
        for ((key, value) in headers) builder.header(key.toString(), value?.toString() ?: "")
        send(builder.build(), callBack)
    }

    fun uploadAvatar(url: String, file: File, callBack: HttpCallBack) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", SaveUtil.token ?: "")
            .addFormDataPart("avatar", file.name, RequestBody.create(STREAM, file))
            .build()
        send(Request.Builder().url(url).post(body).build(), callBack)
    }

    private fun query(url: String, map: Map<*, *>): HttpUrl {
        val builder = HttpUrl.get(url).newBuilder()
        // Names and values go through toString and are percent-encoded by addQueryParameter.
        for ((key, value) in map) builder.addQueryParameter(key.toString(), value?.toString())
        return builder.build()
    }

    private fun send(request: Request, callBack: HttpCallBack) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onError(e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on OkHttp's worker thread, since string() blocks; a read
                // failure is routed to onFailure and ends in onError.
                val text = try {
                    response.body()?.string()
                } catch (e: IOException) {
                    return onFailure(call, e)
                }
                handler.post {
                    val json = try {
                        if (response.isSuccessful) JSONObject(text) else null
                    } catch (e: JSONException) {
                        null
                    }
                    // The error text is the status code and the body: a 500 whose body is "busy"
                    // gives "500 busy".
                    if (json != null) callBack.onSuccess(json) else callBack.onError("${response.code()} $text")
                }
            }
        })
    }

    companion object {
        private val JSON = MediaType.get("application/json; charset=utf-8")
        private val STREAM = MediaType.get("application/octet-stream")

        @JvmField
        val instance = OkHttpUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
