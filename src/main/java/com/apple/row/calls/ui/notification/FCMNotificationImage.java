/*
 * Shows the "title" extra at once, then loads the image at the "image" extra's URL on a new
 * thread. The decoded bitmap is set on the UI thread through runOnUiThread, and OK finishes the
 * screen.
 */
package com.apple.row.calls.ui.notification;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.row.calls.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Shows a push message's title and image while the app is in front; OK closes it. */
public class FCMNotificationImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification_image);
        ((TextView) findViewById(R.id.txtHeading)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Declared final because the anonymous runnables below capture it.
        final String image = getIntent().getStringExtra("image");
        final ImageView imgNotification = findViewById(R.id.imgNotification);
        // A separate thread is used because Android refuses network access on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null or malformed URL raises MalformedURLException, which is an IOException
                // and is caught below. The stream is closed in every case.
                try (InputStream input = new URL(image).openStream()) {
                    // decodeStream returns null for data it cannot decode, which leaves the image
                    // view empty.
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // Views may only be changed on the UI thread, so the bitmap is handed back
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgNotification.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
