/*
 * Maps a null message to "", because Log.d throws on a null message.
 */
package com.lannezo.tpgszh.utils

import android.util.Log

object Logger {
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "")
    }
}
