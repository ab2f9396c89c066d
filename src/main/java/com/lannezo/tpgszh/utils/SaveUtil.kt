/*
 * Every read and write goes straight to the "tpgszh" preferences file through
 * BaseApplication.mContext, so nothing here caches a value, and that context must be set before
 * first use. Writes use apply(), which updates the in-memory copy at once and writes to disk
 * later.
 */
package com.lannezo.tpgszh.utils

import android.content.Context
import android.content.SharedPreferences
import com.lannezo.tpgszh.base.BaseApplication

/**
 * The app's settings, kept in SharedPreferences. Callers use both the property and the getX()/setX() forms.
 */
object SaveUtil {
    private val sp: SharedPreferences
        get() = BaseApplication.mContext.getSharedPreferences("tpgszh", Context.MODE_PRIVATE)

    // handle_type of the conversion service for each function (sdkType)
    private val handleTypes = mapOf(
        "PDF转Word" to "pdf2word", "PDF转Excel" to "pdf2excel", "PDF转PPT" to "pdf2ppt", "PDF转TXT" to "pdf2txt",
        "PDF转Html" to "pdf2html", "PDF转CAD" to "pdf2cad", "PDF图片获取" to "pdfextractimage", "PDF转图片" to "pdf2img",
        "PDF拆分" to "pdfsplit", "PDF旋转" to "pdfrotate", "PDF压缩" to "pdfcompress",
        "电子书转PDF" to "eb2pdf", "电子书转Word" to "eb2word", "电子书转TXT" to "eb2txt",
        "Word转PDF" to "word2pdf", "Excel转PDF" to "excel2pdf", "PPT转PDF" to "ppt2pdf", "TXT转PDF" to "txt2pdf",
        "WPS转PDF" to "wps2pdf", "XPS转PDF" to "xps2pdf", "Word转图片" to "word2img", "Excel转图片" to "excel2img",
        "PPT转图片" to "ppt2img", "Word压缩" to "wordcompress", "PPT压缩" to "pptcompress", "图片转PDF" to "img2pdf",
        "图片压缩" to "imgcompress", "视频压缩" to "videocompress", "CAD转PDF" to "cad2pdf", "CAD转DWF" to "cad2dwf",
        "CAD转图片" to "cad2img", "CAD版本转换" to "cadversion"
    )

    /**
     * JvmName gives the accessors token() and token(String) on the JVM. That leaves getToken and
     * setToken free for the explicit functions, whose signatures would otherwise clash with the
     * accessors.
     */
    var token: String?
        @JvmName("token") get() = sp.getString("token", null)
        @JvmName("token") set(value) = sp.edit().putString("token", value).apply()

    fun getToken() = token

    fun setToken(value: String?) {
        token = value
    }

    fun getSdkToken(): String? = sp.getString("sdkToken", null)

    fun setSdkToken(value: String) = sp.edit().putString("sdkToken", value).apply()

    // the function the user picked
    var sdkType: String?
        @JvmName("sdkType") get() = sp.getString("sdkType", null)
        @JvmName("sdkType") set(value) = sp.edit().putString("sdkType", value).apply()

    fun getSdkType() = sdkType

    fun setSdkType(value: String?) {
        sdkType = value
    }

    // follows sdkType
    val sdkHandleType: String?
        @JvmName("sdkHandleType") get() = handleTypes[sdkType]

    /**
     * The handle type is looked up afresh on each read: an sdkType of "PDF转Word" gives "pdf2word",
     * and a null or unlisted sdkType gives null.
     */
    fun getSdkHandleType() = sdkHandleType

    // whether the user is a member
    var vipType: Boolean
        get() = sp.getBoolean("vipType", false)
        set(value) = sp.edit().putBoolean("vipType", value).apply()

    // the server let a conversion through, which it does only for members
    fun setVipType() {
        // This no-argument setVipType() sits beside the property's setVipType(Boolean) setter
        // without a clash, since their JVM signatures differ.
        vipType = true
    }

    /**
     * Like vipType, qbSdk, private and examine read false while their key has never been written.
     */
    var qbSdk: Boolean
        get() = sp.getBoolean("qbSdk", false)
        set(value) = sp.edit().putBoolean("qbSdk", value).apply()

    val `private`: Boolean
        get() = sp.getBoolean("private", false)

    fun getExamine() = sp.getBoolean("examine", false)
}
