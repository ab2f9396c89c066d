/*
 * Binds PublicBean items into item_mine, using each item's id as the drawable resource for the
 * icon and its content as the label.
 */
package com.lannezo.tpgszh.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.PublicBean

class MineAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_mine) {

    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        holder.setImageResource(R.id.imageView, item.id)
        holder.setText(R.id.tvContent, item.content)
    }
}
