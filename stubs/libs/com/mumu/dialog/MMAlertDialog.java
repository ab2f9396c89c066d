// Stand-in for the MMDialog library (com.mumu.dialog), which no registry here serves:
// a plain Android AlertDialog with a cancel and a confirm button.
package com.mumu.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class MMAlertDialog {
    private MMAlertDialog() {
    }

    public static AlertDialog showDialog(Context context, String title, String message,
                                         String cancelText, String confirmText, boolean cancelable,
                                         DialogInterface.OnClickListener onCancel,
                                         DialogInterface.OnClickListener onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelText, onCancel)
                .setPositiveButton(confirmText, onConfirm)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        return dialog;
    }
}
