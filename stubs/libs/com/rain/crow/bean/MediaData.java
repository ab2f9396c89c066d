// Stand-in for the PhotoPick library (com.rain.crow), which no registry here serves: one picked file.
package com.rain.crow.bean;

import java.io.Serializable;

public class MediaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String originalPath;
    private String cameraImagePath;
    private String clipImagePath;
    private String compressionPath;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getCameraImagePath() {
        return cameraImagePath;
    }

    public void setCameraImagePath(String cameraImagePath) {
        this.cameraImagePath = cameraImagePath;
    }

    public String getClipImagePath() {
        return clipImagePath;
    }

    public void setClipImagePath(String clipImagePath) {
        this.clipImagePath = clipImagePath;
    }

    public String getCompressionPath() {
        return compressionPath;
    }

    public void setCompressionPath(String compressionPath) {
        this.compressionPath = compressionPath;
    }
}
