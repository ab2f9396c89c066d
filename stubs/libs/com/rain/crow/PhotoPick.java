// Stand-in for the PhotoPick library (com.rain.crow), which no registry here serves: starts the
// picker screen (PhotoPickActivity) and keeps the loader and callback of the one pick in progress.
package com.rain.crow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rain.crow.impl.ImageLoader;
import com.rain.crow.impl.PhotoSelectCallback;

public final class PhotoPick {
    static ImageLoader imageLoader;
    static PhotoSelectCallback callback;

    private PhotoPick() {
    }

    /** mimeType 1 = images, 2 = videos. */
    public static void startPick(Activity activity, int mimeType, int maxPickSize,
                                 ImageLoader loader, PhotoSelectCallback selectCallback) {
        imageLoader = loader;
        callback = selectCallback;
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        intent.putExtra(PhotoPickActivity.EXTRA_MIME_TYPE, mimeType);
        intent.putExtra(PhotoPickActivity.EXTRA_MAX_PICK_SIZE, maxPickSize);
        activity.startActivity(intent);
    }

    /** A short toast through the application (the library is never initialised by the app). */
    public static void toast(final String message) {
        final Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return;
        }
        if (app == null) return;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
