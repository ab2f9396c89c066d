/*
 * Wraps a Dialog built from dialog_vip in the constructor. The pay button hands "pay" and the
 * dialog to the listener, which decides when to dismiss it; the close icon dismisses it directly.
 */
package com.lannezo.tpgszh.ui.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.utils.StringUtil

/**
 * 单次转换付费对话框
 */
class VipDialog(context: Context) {
    private val dialog = Dialog(context, R.style.AlertDialogStyle)
    private val tvPrice: TextView
    private var mOnClickListener: OnClickListener? = null

    interface OnClickListener {
        fun onClick(id: String, dialog: Dialog)
    }

    init {
        dialog.setContentView(R.layout.dialog_vip)
        tvPrice = dialog.findViewById(R.id.tvPrice)
        dialog.findViewById<Button>(R.id.btnPay).setOnClickListener {
            // A tap before setOnClickListener is called does nothing.
            mOnClickListener?.onClick("pay", dialog)
        }
        dialog.findViewById<View>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
    }

    fun setPrice(money: String?): VipDialog {
        // The price passes through StringUtil.ifMoney, so "30.00" shows as "单次转换 ¥30".
        tvPrice.text = "单次转换 ¥" + StringUtil.ifMoney(money)
        return this
    }

    fun setOnClickListener(listener: OnClickListener): VipDialog {
        mOnClickListener = listener
        return this
    }

    fun show() {
        dialog.show()
    }
}
