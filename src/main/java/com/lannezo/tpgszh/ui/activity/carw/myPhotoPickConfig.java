/*
 * Collects picker settings and opens the picker in build(). build passes five values to
 * PhotoPick.startPick: the activity, the media type, the maximum count, the image loader and the
 * callback. The builder reads its fields only at that point, so every setter must come before
 * build().
 */
package com.lannezo.tpgszh.ui.activity.carw;

import android.app.Activity;

import com.rain.crow.PhotoPick;
import com.rain.crow.impl.ImageLoader;
import com.rain.crow.impl.PhotoSelectCallback;

/**
 * 图片/视频选择的配置，build() 打开选择页
 */
public class myPhotoPickConfig {
    public static final int GRID_SPAN_COUNT = 3;
    public static final int MODE_PICK_MORE = 1;

    public static class Builder {
        private final Activity activity;
        private ImageLoader imageLoader;
        /**
         * Defaults are one item and images (mimeType 1). An image loader or callback that is never
         * set reaches startPick as null.
         */
        private int maxPickSize = 1;
        private int mimeType = 1;
        private PhotoSelectCallback callback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder imageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        // 以下几项选择页不支持配置（固定网格、无裁剪、无压缩、不显示原图选项），保留调用形式
        public Builder spanCount(int spanCount) {
            return this;
        }

        public Builder pickMode(int pickMode) {
            return this;
        }

        public Builder showCamera(boolean showCamera) {
            return this;
        }

        public Builder clipCircle(boolean clipCircle) {
            return this;
        }

        public Builder showOriginal(boolean showOriginal) {
            return this;
        }

        public Builder startCompression(boolean startCompression) {
            return this;
        }

        public Builder maxPickSize(int maxPickSize) {
            this.maxPickSize = maxPickSize;
            return this;
        }

        /** 1 图片，2 视频 */
        public Builder setMimeType(int mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setCallback(PhotoSelectCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call opens a new pick with the current settings, so calling build twice starts two
         * picks.
         */
        public void build() {
            PhotoPick.startPick(activity, mimeType, maxPickSize, imageLoader, callback);
        }
    }
}
