/*
 * Binds PublicBean items to rows whose single image view shows a picture loaded from the item's id
 * and also takes the tap. A caller registers an OnItemClickListener and sets the isPhoto flag
 * through setBoolean. Each tap passes the row position, the item and the current flag to that
 * listener. Load-more support comes from the LoadMoreModule interface.
 */
package com.lannezo.tpgszh.ui.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.bean.PublicBean

class VipListAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.adapter_vip_list), LoadMoreModule {
    /**
     * The click lambda reads this flag when the row is tapped, not when it is bound, so a
     * setBoolean call also affects rows already on screen.
     */
    var isPhoto: Boolean = false
    val list = arrayListOf<FileInfo>()
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mLongItemClickListener: LongItemClickListener? = null

    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        // If loading from the id fails, the vip_list1 drawable is shown instead.
        Glide.with(context).load(item.id).error(R.drawable.vip_list1)
            .into(holder.getView<ImageView>(R.id.rl_main))
        // This is read when the row is bound. If items later shift without a rebind, the listener
        // still gets the position from that bind.
        val layoutPosition = holder.layoutPosition

        holder.getView<View>(R.id.rl_main).setOnClickListener { mOnItemClickListener?.onItemClick(layoutPosition, item, isPhoto) }
    }

    fun setBoolean(data: Boolean) {
        isPhoto = data
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, item: PublicBean, data: Boolean)
    }

    interface LongItemClickListener {
        fun onItemLongClick(pos: Int, item: PublicBean)
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    fun setLongItemClickListener(mLongItemClickListener: LongItemClickListener) {
        this.mLongItemClickListener = mLongItemClickListener
    }

    lateinit var intent: Intent
}
