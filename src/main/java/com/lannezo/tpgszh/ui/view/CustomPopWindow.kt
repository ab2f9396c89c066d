/*
 * Wraps a PopupWindow behind a builder. PopupWindowBuilder writes its settings into an instance
 * that is not built yet, and create() makes the PopupWindow from all of them at once, so the
 * setters may be called in any order. showAtLocation and dissmiss use that PopupWindow, so both
 * need create() first; before it they throw, because popupWindow is still unset.
 */
package com.lannezo.tpgszh.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * PopupWindow 的简单封装
 */
class CustomPopWindow private constructor(private val context: Context) {
    private var contentView: View? = null
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * -1 means no animation style was given, and the PopupWindow keeps its default.
     */
    private var animationStyle = -1
    private var onDismissListener: PopupWindow.OnDismissListener? = null
    private lateinit var popupWindow: PopupWindow

    private fun build(): CustomPopWindow {
        // Focusable and outside-touchable with a transparent background, so a touch outside the
        // window or the back key dismisses it.
        popupWindow = PopupWindow(contentView, width, height, true)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        if (animationStyle != -1) popupWindow.animationStyle = animationStyle
        onDismissListener?.let { popupWindow.setOnDismissListener(it) }
        return this
    }

    /**
     * parent 未挂在窗口上时（如新 inflate 的布局），显示在 Activity 的窗口上
     */
    fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int): CustomPopWindow {
        // The fallback casts the builder's context to Activity, so that context must be an
        // Activity whenever parent is not attached.
        val anchor = if (parent.windowToken != null) parent else (context as Activity).window.decorView
        popupWindow.showAtLocation(anchor, gravity, x, y)
        return this
    }

    fun dissmiss() {
        if (popupWindow.isShowing) popupWindow.dismiss()
    }

    class PopupWindowBuilder(context: Context) {
        private val window = CustomPopWindow(context)

        fun setView(view: View): PopupWindowBuilder {
            window.contentView = view
            return this
        }

        fun size(width: Int, height: Int): PopupWindowBuilder {
            window.width = width
            window.height = height
            return this
        }

        fun setOnDissmissListener(listener: PopupWindow.OnDismissListener): PopupWindowBuilder {
            window.onDismissListener = listener
            return this
        }

        fun setAnimationStyle(style: Int): PopupWindowBuilder {
            window.animationStyle = style
            return this
        }

        fun create(): CustomPopWindow = window.build()
    }
}
