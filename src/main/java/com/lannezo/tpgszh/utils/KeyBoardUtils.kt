/*
 * Judges the soft keyboard to be shown when the window has a decor view, the input method manager
 * is active and some view holds focus, without measuring the keyboard itself.
 */
package com.lannezo.tpgszh.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyBoardUtils {
    fun isSoftInputShow(activity: Activity): Boolean {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return activity.window.peekDecorView() != null && imm.isActive && activity.window.currentFocus != null
    }
}
