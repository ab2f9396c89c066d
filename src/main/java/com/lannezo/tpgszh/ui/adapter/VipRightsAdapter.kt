/*
 * Fills each benefit row with the item's content text and an image Glide loads from the item's id.
 * The rows have no click handling.
 */
package com.lannezo.tpgszh.ui.adapter

import android.annotation.SuppressLint
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.PublicBean

class VipRightsAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_rv_rights_vip), LoadMoreModule {

    @SuppressLint("ResourceAsColor")
    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        holder.setText(R.id.tvContent, item?.content)
        // No error drawable is given here, unlike in VipListAdapter.
        Glide.with(context)
            .load(item.id)
            .into(holder.getView<ImageView>(R.id.imageView))

    }

}
