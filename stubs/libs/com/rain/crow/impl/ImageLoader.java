// Stand-in for the PhotoPick library (com.rain.crow), which no registry here serves:
// the app supplies this to draw thumbnails in the picker.
package com.rain.crow.impl;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
