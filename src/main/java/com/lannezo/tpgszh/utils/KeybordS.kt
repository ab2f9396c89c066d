package com.lannezo.tpgszh.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeybordS {
    fun closeKeybord(editText: EditText, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
