// Stand-in for the PhotoPick library (com.rain.crow), which no registry here serves:
// receives the picked files.
package com.rain.crow.impl;

import com.rain.crow.bean.MediaData;

import java.util.ArrayList;

public interface PhotoSelectCallback {
    void selectResult(ArrayList<MediaData> photos);
}
