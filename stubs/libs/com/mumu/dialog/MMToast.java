// Stand-in for the MMDialog library (com.mumu.dialog), which no registry here serves:
// a plain Android Toast with the message.
package com.mumu.dialog;

import android.content.Context;
import android.widget.Toast;

public class MMToast {
    private final Toast toast;

    private MMToast(Toast toast) {
        this.toast = toast;
    }

    public void show() {
        if (toast != null) toast.show();
    }

    public void cancel() {
        if (toast != null) toast.cancel();
    }

    public static class Builder {
        private final Context context;
        private String message;
        private boolean success;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        /** No context (a detached fragment) gives a toast that shows nothing. */
        public MMToast create() {
            if (context == null) return new MMToast(null);
            return new MMToast(Toast.makeText(context, (success ? "✓ " : "") + (message == null ? "" : message), Toast.LENGTH_SHORT));
        }
    }
}
