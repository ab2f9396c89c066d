/*
 * Binds FileInfo rows into item_file for BaseQuickAdapter, which calls convert for each row it
 * shows. The thumbnail mode set by setBoolean decides how the image is loaded. Each row's taps go
 * to the one listener, which gets the row's position, its item and that mode.
 */
package com.lannezo.tpgszh.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.click

class HomeAdapter : BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_file) {
    /**
     * Read in convert at bind time, so after it changes, rows already on screen keep their old
     * thumbnail until they are bound again.
     */
    private var isPhoto: Boolean = false
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun convert(holder: BaseViewHolder, item: FileInfo) {
        // Photo mode loads the file itself, cropped to fill; otherwise an icon resource picked
        // from the path is fitted inside.
        if (isPhoto) {
            Glide.with(context).load(item.filePath).centerCrop()
                .into(holder.getView<ImageView>(R.id.imageView))
        } else {
            Glide.with(context).load(FileUtil.getFileTypeImageId(context, item.filePath)).fitCenter()
                .into(holder.getView<ImageView>(R.id.imageView))
        }
        holder.setText(R.id.tvTitle, item.fileName)
        holder.setText(R.id.tvSize, FileUtil.FormetFileSize(item.fileSize))
        holder.setText(R.id.tvDate, item.time)
        holder.getView<LinearLayout>(R.id.item).isSelected = item.isSelected
        holder.getView<ImageView>(R.id.select).visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
        holder.getView<LinearLayout>(R.id.item).click {
            mOnItemClickListener?.onItemClick(holder.layoutPosition, item, isPhoto)
        }
    }

    fun setBoolean(data: Boolean) {
        isPhoto = data
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, item: FileInfo, data: Boolean)
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
