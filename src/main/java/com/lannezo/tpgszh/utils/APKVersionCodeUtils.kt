/*
 * getVerName gives "" for a null context or a null versionName.
 */
package com.lannezo.tpgszh.utils

import android.content.Context

object APKVersionCodeUtils {
    fun getVerName(context: Context?): String =
        context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: ""

    // the channel this build is published on
    fun getFlavor() = "channel"

    /**
     * The whole string must be 1, then a digit from 3 to 9, then nine more digits: "13912345678"
     * passes, "12912345678" fails.
     */
    fun isPhoneNum(phone: String) = Regex("^1[3-9]\\d{9}$").matches(phone)
}
