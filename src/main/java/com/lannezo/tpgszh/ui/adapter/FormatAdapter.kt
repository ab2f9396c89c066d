/*
 * List adapter that puts each FormatBean's format text into the tvContent view of an item_format
 * row.
 */
package com.lannezo.tpgszh.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.FormatBean

class FormatAdapter : BaseQuickAdapter<FormatBean, BaseViewHolder>(R.layout.item_format) {

    override fun convert(holder: BaseViewHolder, item: FormatBean) {
        holder.setText(R.id.tvContent, item.format)
    }
}
