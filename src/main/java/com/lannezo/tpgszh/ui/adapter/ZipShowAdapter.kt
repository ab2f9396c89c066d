/*
 * Lists files described by FileInfo. Each row shows an icon picked from the file type, the name,
 * the time and a formatted size. FileUtil provides both the icon resource id, taken from the path,
 * and the size text. Taps on a row's layout go to a single OnLayoutListener, along with the
 * position, the view and the item.
 */
package com.lannezo.tpgszh.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.click

class ZipShowAdapter : BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_zip_show), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: FileInfo) {
        // fitCenter scales the type icon to fit inside the view while keeping its aspect ratio.
        Glide.with(context).load(FileUtil.getFileTypeImageId(context, item.filePath)).fitCenter()
            .into(holder.getView<ImageView>(R.id.imageView))
        holder.setText(R.id.tvTitle, item.fileName)
        holder.setText(R.id.tvDate, item.time)
        holder.setText(R.id.tvSize, FileUtil.FormetFileSize(item.fileSize))
        // This is checked at bind time. Rows bound before setOnLayoutListener is called get no
        // handler until they are rebound.
        if (mOnLayoutListener != null) {
            holder.getView<LinearLayout>(R.id.layoutView).click {
                // This is read inside the handler so the position matches the row's place at tap
                // time, not at bind time.
                val layoutPosition = holder.layoutPosition
                mOnLayoutListener?.onItemClick(layoutPosition, holder.getView<View>(R.id.layoutView), item)
            }
        }
    }

    interface OnLayoutListener {
        fun onItemClick(pos: Int, view: View, item: FileInfo)
    }

    private var mOnLayoutListener: OnLayoutListener? = null
    fun setOnLayoutListener(mOnLayoutListener: OnLayoutListener) {
        this.mOnLayoutListener = mOnLayoutListener
    }
}
