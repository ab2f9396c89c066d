/*
 * Adapts Glide to the picker's ImageLoader interface, loading each path center-cropped into its
 * ImageView.
 */
package com.lannezo.tpgszh.ui.activity.carw

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.rain.crow.impl.ImageLoader

class GlideImageLoader : ImageLoader {
    override fun displayImage(context: Context, path: String, imageView: ImageView) {
        Glide.with(context).load(path).centerCrop().into(imageView)
    }
}
