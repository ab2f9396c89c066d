/*
 * Helpers for clicks, toasts and empty checks; the click helpers do nothing for a null view.
 */
package com.lannezo.tpgszh.utils

import android.content.Context
import android.view.View
import android.widget.Toast

/**
 * Without this name, the function would compile to the same JVM signature as the extension below.
 */
@JvmName("clickView")
fun click(view: View?, block: (View) -> Unit) = view.click(block)

infix fun View?.click(block: (View) -> Unit) {
    this?.setOnClickListener { block(it) }
}

fun toast(context: Context, msg: String?) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun isNotNull(any: Any?): Boolean = if (any is CharSequence) any.isNotEmpty() else any != null

fun String?.isNotNull(): Boolean = !isNullOrEmpty()
