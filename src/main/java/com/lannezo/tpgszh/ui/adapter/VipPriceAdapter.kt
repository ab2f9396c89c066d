/*
 * Shows purchase plans as rows with a price, a length in days and a remark. Taps on each row's
 * purchase button are reported to a single OnItemClickListener.
 */
package com.lannezo.tpgszh.ui.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.VipListResponse
import com.lannezo.tpgszh.utils.StringUtil

class VipPriceAdapter : BaseQuickAdapter<VipListResponse.DataBean, BaseViewHolder>(R.layout.item_rv_vip_price), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: VipListResponse.DataBean) {
        // The amount is formatted by StringUtil.ifMoney before the yuan sign is put in front of
        // it.
        holder.setText(R.id.tvPrice, "¥" + StringUtil.ifMoney(item.money))
        holder.setText(R.id.tvContent, "${item.day_time}天")
        holder.setText(R.id.tvRemark, item.avg)
        // The listener is checked at bind time. Rows bound before setOnItemClickListener is called
        // get no click handler until they are bound again.
        if (mOnItemClickListener != null) {
            holder.getView<TextView>(R.id.purchase).setOnClickListener {
                // The position is read at tap time, so it matches the row's current place in the
                // list.
                mOnItemClickListener?.onItemClick(holder.layoutPosition, holder.getView<View>(R.id.purchase))
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, view: View)
    }

    private var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
