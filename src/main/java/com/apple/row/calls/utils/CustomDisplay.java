/*
 * Holds a context, a text and a duration code, and shows them as a plain Toast when
 * displayCustomToastColorPrimary is called.
 */
package com.apple.row.calls.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomDisplay {

    private final Context mContext;
    private final String mText;
    private final int mDuration;

    /** duration: 1 for a long toast, 0 for a short one. */
    public CustomDisplay(Context context, String text, int duration) {
        this.mContext = context;
        this.mText = text;
        this.mDuration = duration;
    }

    public void displayCustomToastColorPrimary() {
        // Any value other than 1, not only 0, gives the short toast.
        Toast.makeText(mContext, mText, mDuration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
