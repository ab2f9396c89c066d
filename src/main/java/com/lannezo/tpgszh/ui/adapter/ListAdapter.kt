/*
 * Binds PublicBean items into item_list as text cells whose colours show selection, and reports
 * taps to one listener along with the item's content.
 */
package com.lannezo.tpgszh.ui.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.utils.click

class ListAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_list) {
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        val tvContent = holder.getView<TextView>(R.id.tvContent)
        tvContent.text = item.content
        // Both branches set the text and background colours, because a recycled row keeps whatever
        // colours its last item gave it.
        if (item.isSelected) {
            tvContent.setTextColor(Color.parseColor("#3F7BFF"))
            tvContent.setBackgroundColor(Color.WHITE)
        } else {
            tvContent.setTextColor(Color.parseColor("#666666"))
            tvContent.setBackgroundColor(Color.parseColor("#F5F6FA"))
        }
        // The listener and the position are read at tap time, so taps before
        // setOnItemClickListener is called do nothing.
        tvContent.click {
            mOnItemClickListener?.onItemClick(holder.layoutPosition, item, item.content)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, item: PublicBean, data: String)
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
