/*
 * Shows the "title" and "message" extras of its starting intent in the common dialog layout, and
 * closes itself when OK is tapped.
 */
package com.apple.row.calls.ui.notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.apple.row.calls.R;

/** Shows a push message that arrives while the app is in front; OK closes it. */
public class FCMNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up next must exist in this layout, or the lookups return null and the
        // setText calls throw; a missing extra just shows empty text.
        setContentView(R.layout.colin_common_dialog);
        ((TextView) findViewById(R.id.txtHeading)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.txtMessage)).setText(getIntent().getStringExtra("message"));
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
