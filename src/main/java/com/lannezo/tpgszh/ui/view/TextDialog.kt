/*
 * Wraps an Android Dialog showing a title, two text labels, a text input and confirm and cancel
 * buttons. The init block creates the dialog and calls build, which loads the layout and finds
 * every view, so all setters work right after construction. Setters return this so calls can be
 * chained, and show displays the dialog. Confirm passes the input field to the click listener,
 * while cancel calls the cancel listener, and both then close the keyboard and dismiss.
 */
package com.lannezo.tpgszh.ui.view

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.utils.KeybordS

/**
 * 非常简单的文本输入对话框
 */
class TextDialog(context: Context) {
    private val dialog: Dialog
    private lateinit var tvTitle: TextView
    private lateinit var etContent: EditText
    private lateinit var content: TextView
    private lateinit var content1: TextView
    private lateinit var tvConfirm: TextView
    private lateinit var tvCancel: TextView

    /**
     * Both listeners are read when a button is clicked, so a listener set after build still fires;
     * if one is null, its button only closes the keyboard and dismisses.
     */
    var mOnClickListener: TextDialog.OnClickListener? = null
    var mOnCancelListener: TextDialog.OnCancelListener? = null

    interface OnClickListener {
        /**
         * Receives the EditText itself rather than a string, so the callback reads whatever is in
         * the field at click time.
         */
        fun onClick(etContent: EditText)
    }

    interface OnCancelListener {
        fun onCancel()
    }

    /**
     * 构建对话框
     */
    private fun build(context: Context): TextDialog {
        dialog.setContentView(R.layout.layout_dialog_text)
        tvConfirm = dialog.findViewById(R.id.tvConfirm)
        tvCancel = dialog.findViewById(R.id.tvCancel)

        tvTitle = dialog.findViewById(R.id.tvTitle)
        etContent = dialog.findViewById(R.id.etContent)
        content = dialog.findViewById(R.id.content)
        content1 = dialog.findViewById(R.id.content1)
        etContent.requestFocus()
        tvConfirm.setOnClickListener {
            if (mOnClickListener != null) {
                mOnClickListener?.onClick(etContent)
            }
            // The listener runs first, then the keyboard is closed and the dialog dismissed,
            // whatever the listener did.
            KeybordS.closeKeybord(etContent, context)
            dialog.dismiss()
        }
        tvCancel.setOnClickListener {
            if (mOnCancelListener != null) {
                mOnCancelListener?.onCancel()
            }
            KeybordS.closeKeybord(etContent, context)
            dialog.dismiss()
        }
        return this
    }

    /**
     * 显示
     */
    fun show() {
        dialog.show()
    }

    /**
     * 标题
     */
    fun setTitle(t: String): TextDialog {
        tvTitle.text = t
        return this
    }

    /**
     * 内容
     */
    fun setContent(t: String): TextDialog {
        content.text = t
        return this
    }

    /**
     * Fills the second label, separate from the one setContent fills.
     */
    fun setContent1(t: String): TextDialog {
        content1.text = t
        return this
    }

    /**
     * 标题可见性
     */
    fun setTitleVisibility(b: Boolean): TextDialog {
        // GONE takes the title out of the layout, the same result as setTitleGone.
        tvTitle.visibility = if (b) View.VISIBLE else View.GONE
        return this
    }

    /**
     * 输入框提示文本
     */
    fun setContentHint(t: String): TextDialog {
        etContent.hint = t
        return this
    }

    /**
     * Pre-fills the input, and this text reaches the confirm listener unless the user edits it.
     */
    fun setContentText(s: String): TextDialog {
        etContent.setText(s)
        return this
    }

    /**
     * 确认文本
     */
    fun setConfirmText(s: String): TextDialog {
        tvConfirm.text = s
        return this
    }

    /**
     * 取消文本
     */
    fun setCancelText(s: String): TextDialog {
        tvCancel.text = s
        return this
    }

    /**
     * 标题不可见
     */
    fun setTitleGone(): TextDialog {
        tvTitle.visibility = View.GONE
        return this
    }

    /**
     * 确认点击事件
     */
    fun setOnClickListener(mOnClickListener: TextDialog.OnClickListener): TextDialog {
        this.mOnClickListener = mOnClickListener
        return this
    }

    /**
     * 取消点击事件
     */
    fun setOnCancelListener(mOnCancelListener: TextDialog.OnCancelListener): TextDialog {
        this.mOnCancelListener = mOnCancelListener
        return this
    }

    fun setContentJustInputNumberInt(): TextDialog {
        // Only the ten ASCII digits are accepted, so signs and decimal points cannot be typed.
        etContent.keyListener = DigitsKeyListener.getInstance("0123456789")
        etContent.inputType = InputType.TYPE_CLASS_NUMBER
        return this
    }

    fun setDigist(digist: String): TextDialog {
        // Replaces any earlier key listener, so it overrides setContentJustInputNumberInt; for
        // example "0123456789." also allows a point.
        etContent.keyListener = DigitsKeyListener.getInstance(digist)
        return this
    }

    init {
        dialog = Dialog(context, R.style.add_dialog_whrite)
        // The dialog must exist before build runs, because build reads all the views from the
        // dialog's content.
        build(context)
    }
}
