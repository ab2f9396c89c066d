// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: what a request reports to.
// onStart/onSuccess/onError/downloadProgress are called on the main thread,
// convertResponse on the background thread that received the response.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

@SuppressWarnings("rawtypes")
public interface Callback<T> {
    void onStart(Request<T, ? extends Request> request);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void downloadProgress(Progress progress);

    T convertResponse(okhttp3.Response response) throws Throwable;
}
