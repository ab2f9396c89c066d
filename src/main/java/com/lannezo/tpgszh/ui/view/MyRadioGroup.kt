/*
 * Nested buttons are hooked when each direct child is added. During XML inflation a child is added
 * after its own subtree is built, so its buttons already exist; buttons put into a row later are
 * not hooked.
 */
package com.lannezo.tpgszh.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * RadioButton 可以放在嵌套的行（LinearLayout）里的 RadioGroup：
 * 直接子项由 RadioGroup 自己管理，嵌套的 RadioButton 选中时交给 check(id)，
 * 由它取消其余选中并回调 setOnCheckedChangeListener 设置的监听。
 */
class MyRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RadioGroup(context, attrs) {

    /**
     * Acts only when a button becomes checked; the unchecking that check() then causes comes back
     * here with isChecked false and is dropped.
     */
    private val nestedListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        if (isChecked) check(button.id)
    }

    // RadioGroup 在 check() 取消直接子项时也会回调该子项，只转发真正选中的按钮
    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        if (listener == null) {
            super.setOnCheckedChangeListener(null)
            return
        }
        // NO_ID, sent when the group is cleared, always passes. Any other id passes only if that
        // button, found even inside a nested row, is now checked.
        super.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID || findViewById<RadioButton>(checkedId)?.isChecked == true) {
                listener.onCheckedChanged(group, checkedId)
            }
        }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is ViewGroup) findButtons(child)
    }

    private fun findButtons(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is RadioButton) {
                // check() works by id, so a button without an id is given a generated one.
                if (child.id == View.NO_ID) child.id = View.generateViewId()
                child.setOnCheckedChangeListener(nestedListener)
                if (child.isChecked) check(child.id)
            } else if (child is ViewGroup) {
                findButtons(child)
            }
        }
    }
}
