/*
 * Holds one ProgressDialog, made indeterminate and non-cancelable at construction, that
 * ProgressBarShow and ProgressBarDismiss show and hide; since the user cannot cancel it, the
 * caller must dismiss it.
 */
package com.apple.row.calls.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** An indeterminate progress dialog that the user cannot cancel. */
public class CustomProgressBar {

    private final ProgressDialog mDialog;

    public CustomProgressBar(Context context) {
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    public void ProgressBarShow() {
        mDialog.show();
    }

    public void ProgressBarDismiss() {
        mDialog.dismiss();
    }
}
