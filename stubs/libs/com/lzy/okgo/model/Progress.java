// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: the state of one download.
package com.lzy.okgo.model;

/**
 * Byte counts, fraction and average speed of one download, copied for each main-thread report.
 */
public final class Progress {
    public static final int LOADING = 2;
    public static final int FINISH = 5;

    public final String url;
    public final String filePath;
    public final String fileName;
    /** -1 when the server sent no length. */
    public final long totalSize;
    public long currentSize;
    /** 0..1, or 0 while the total size is unknown. */
    public float fraction;
    /** bytes per second, averaged since the start. */
    public long speed;
    public int status = LOADING;

    public Progress(String url, String filePath, String fileName, long totalSize) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.totalSize = totalSize;
    }

    public void update(long bytesRead, long elapsedMs) {
        currentSize += bytesRead;
        fraction = totalSize > 0 ? Math.min(1f, currentSize / (float) totalSize) : 0f;
        speed = elapsedMs > 0 ? currentSize * 1000 / elapsedMs : 0;
    }

    public void finish(long elapsedMs) {
        fraction = 1f;
        speed = elapsedMs > 0 ? currentSize * 1000 / elapsedMs : 0;
        status = FINISH;
    }

    public Progress copy() {
        Progress p = new Progress(url, filePath, fileName, totalSize);
        p.currentSize = currentSize;
        p.fraction = fraction;
        p.speed = speed;
        p.status = status;
        return p;
    }

    @Override
    public String toString() {
        return "Progress{" + (status == FINISH ? "finished" : "loading")
                + ", " + currentSize + "/" + (totalSize < 0 ? "?" : String.valueOf(totalSize)) + " bytes"
                + ", " + Math.round(fraction * 100) + "%"
                + ", " + speed + " B/s"
                + ", file=" + filePath + ", url=" + url + "}";
    }
}
