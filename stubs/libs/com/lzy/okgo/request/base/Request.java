// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: runs the call on OkHttp's
// background threads and hands onStart/onSuccess/onError to the callback on the main thread.
// The second type parameter has a raw bound, so Kotlin callers may override
// Callback.onStart with any shape of Request<File, out Request<..>>.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;

    public Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    protected abstract okhttp3.Request generateRequest();

    /** Raw Callback: OkGo.get<Any>(url) is executed with a FileCallback (a Callback<File>). */
    public void execute(final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Request self = this;
        runOnMain(main, new Runnable() {
            @Override
            public void run() {
                callback.onStart(self);
            }
        });
        final okhttp3.Request request;
        try {
            request = generateRequest();
        } catch (final RuntimeException e) { // e.g. a malformed url
            deliver(main, callback, Response.error(null, e));
            return;
        }
        OkGo.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, Response.error(null, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try {
                    if (!raw.isSuccessful()) {
                        deliver(main, callback, Response.error(raw,
                                new IOException("HTTP " + raw.code() + " " + raw.message() + " for " + url)));
                        return;
                    }
                    Object body = callback.convertResponse(raw);
                    deliver(main, callback, Response.success(raw, body));
                } catch (Throwable e) {
                    deliver(main, callback, Response.error(raw, e));
                } finally {
                    raw.close();
                }
            }
        });
    }

    private static void deliver(Handler main, final Callback callback, final Response response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }

    private static void runOnMain(Handler main, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }
}
