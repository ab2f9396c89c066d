// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: saves the response body to
// destFileDir/destFileName (creating the folder) and reports download progress on the main thread.
package com.lzy.okgo.callback;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Writes the response body to a file, with at most one progress report per 300 ms posted to the
 * main thread, and deletes the file if copying fails.
 */
@SuppressWarnings("rawtypes")
public abstract class FileCallback implements Callback<File> {
    private final String destFileDir;
    private final String destFileName;
    private final Handler main = new Handler(Looper.getMainLooper());

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public void onStart(Request<File, ? extends Request> request) {
    }

    @Override
    public void onError(Response<File> response) {
        Log.w("OkGo", "download failed", response.getException());
    }

    @Override
    public void downloadProgress(Progress progress) {
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String url = response.request().url().toString();
        String dirName = destFileDir != null ? destFileDir
                : Environment.getExternalStorageDirectory().getPath() + "/download";
        String name = destFileName;
        if (name == null || name.isEmpty()) {
            // Without a given name this stub uses only the last URL path segment, or download,
            // whereas OkGo first takes the name from the Content-Disposition header.
            name = response.request().url().pathSegments().get(response.request().url().pathSize() - 1);
            if (name.isEmpty()) name = "download";
        }
        File dir = new File(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create folder " + dir);
        }
        File file = new File(dir, name);
        ResponseBody body = response.body();
        if (body == null) throw new IOException("empty response body for " + url);

        final Progress progress = new Progress(url, file.getPath(), name, body.contentLength());
        long start = System.nanoTime() / 1000000;
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                long now = System.nanoTime() / 1000000;
                progress.update(n, now - start);
                if (now - lastReport >= 300) { // at most ~3 reports a second
                    lastReport = now;
                    report(progress.copy());
                }
            }
            out.flush();
            complete = true;
        } finally {
            out.close();
            in.close();
            if (!complete) file.delete();
        }
        progress.finish(System.nanoTime() / 1000000 - start);
        report(progress.copy());
        return file;
    }

    private void report(final Progress p) {
        main.post(new Runnable() {
            @Override
            public void run() {
                downloadProgress(p);
            }
        });
    }
}
