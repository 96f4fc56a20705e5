/*
 * Receives Firebase Cloud Messaging data messages and acts on the numeric "type" field in the data
 * map. Type 2 writes a new API domain and stage into CustomPreferences. Types 3, 4 and 5 are saved
 * to the message-center table through CallLogDatabaseHelper. Types 3, 4, 5 and every other value
 * except 1 and 2 are then shown to the user. The process importance decides how they are shown. In
 * the foreground, FCMNotification or FCMNotificationImage is started directly. In the background,
 * the "messagecount" counter in default SharedPreferences is raised, and a status-bar notification
 * that opens MessageCenter is posted. Images are downloaded inline by getBitmapfromUrl before the
 * display path is chosen.
 */
package com.apple.row.calls.Firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.apple.row.calls.R;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.ui.messagecenter.MessageCenter;
import com.apple.row.calls.ui.notification.FCMNotification;
import com.apple.row.calls.ui.notification.FCMNotificationImage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * The service holds no fields. Anything shared between messages is kept outside the object, in
 * default SharedPreferences, CustomPreferences and the message-center table.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {


        // A message whose data map is empty is ignored completely.
        if (remoteMessage.getData().size() > 0) {

            // The title and message are null when their keys are absent, and they are passed
            // through unchanged to the database and to every display path.
            String strTitle = remoteMessage.getData().get("title");
            String strMessage = remoteMessage.getData().get("message");
            String strMessageType = "";
            try{
                // A missing "type" key makes get return null, so toString throws
                // NullPointerException. That exception is caught here and strMessageType stays
                // empty.
                strMessageType = remoteMessage.getData().get("type").toString();
            }catch (Exception e){
                e.printStackTrace();
            }

            int messageType = 0;
            try {
                // An empty or non-numeric type fails to parse and keeps messageType at 0, which
                // lands in the final catch-all branch. For example, " 3 " trims to "3" and selects
                // the type 3 branch, while "abc" becomes 0.
                messageType = Integer.parseInt(strMessageType.trim());
            } catch (NumberFormatException e) {
            }
            if (messageType == 1) {
                String duration = remoteMessage.getData().get("duration");
                String destination = remoteMessage.getData().get("called_number");
                String cost = remoteMessage.getData().get("call_cost");
                String balance = remoteMessage.getData().get("balance");
                String flash = remoteMessage.getData().get("flash_message");

            } else if(messageType == 2){

                // Type 2 changes the backend endpoint. Domain and stage are written to
                // CustomPreferences exactly as received, including null, and nothing is shown to
                // the user.
                String strDomain = remoteMessage.getData().get("domain");
                String strStage = remoteMessage.getData().get("stage");


                CustomPreferences sp = new CustomPreferences(getApplicationContext());
                sp.setAPIDomain(strDomain);
                sp.setAPIStage(strStage);

            } else if (messageType == 3) {

                String strImage = "";
                Bitmap bitmap = null;

                // getBitmapfromUrl catches its own failures and returns null, so a bad or absent
                // URL usually leaves strImage as received with bitmap null. That selects the
                // text-only path below.
                try {
                    strImage = remoteMessage.getData().get("image");
                    bitmap = getBitmapfromUrl(strImage);
                } catch (Exception e) {
                    strImage = "";
                    e.printStackTrace();
                }

                // The current epoch milliseconds become the message-center row ID. Two messages
                // stored in the same millisecond get the same ID string.
                String strID = "" + Calendar.getInstance().getTimeInMillis();


                CallLogDatabaseHelper db = new CallLogDatabaseHelper(getApplicationContext());
                // The row is written before any display step, so the message is already in the
                // message center when the notification or in-app screen appears.
                db.insertMessageCenter(strID, messageType, strTitle, strMessage, 1, strImage);
                db.close();


                ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                // getMyMemoryState fills in this process's importance. IMPORTANCE_FOREGROUND
                // selects in-app display, and any other importance selects a status-bar
                // notification.
                ActivityManager.getMyMemoryState(appProcess);

                // The image paths are used only when the download produced a decodable bitmap. The
                // foreground path hands on the URL string rather than the bitmap.
                if(bitmap != null){
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        sendNotifyAppRunningImage(strTitle, strMessage, strImage);
                    } else {
                        //Increment unread message count
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        // The unread counter is raised only for background deliveries, and
                        // foreground deliveries leave it unchanged. For example, a stored 4
                        // becomes 5, and an absent key reads as 0 and becomes 1.
                        int counter = sp.getInt("messagecount", 0) + 1;
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("messagecount", counter);
                        editor.apply();

                        // Posts a big-picture notification that reuses the bitmap already
                        // downloaded above.
                        NotificationImage(strTitle, strMessage, messageType, bitmap);
                    }
                } else {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        sendNotifyAppRunning(strTitle, strMessage);
                    } else {
                        //Increment unread message count
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        // Same unread-counter increment as the image branch, applied before
                        // posting the text-only notification.
                        int counter = sp.getInt("messagecount", 0) + 1;
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("messagecount", counter);
                        editor.apply();

                        Notification(strTitle, strMessage, messageType);
                    }
                }

            } else if (messageType == 4 || messageType == 5) {

                // Types 4 and 5 are stored with an empty image string and never download an image,
                // so they always take the text display paths.
                String strID = "" + Calendar.getInstance().getTimeInMillis();


                CallLogDatabaseHelper db = new CallLogDatabaseHelper(getApplicationContext());
                db.insertMessageCenter(strID, messageType, strTitle, strMessage, 1, "");
                db.close();


                ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcess);

                // A foreground type 4 or 5 message opens the in-app text screen without changing
                // the unread counter.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    sendNotifyAppRunning(strTitle, strMessage);
                } else {
                    //Increment unread message count
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    int counter = sp.getInt("messagecount", 0) + 1;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("messagecount", counter);
                    editor.apply();

                    Notification(strTitle, strMessage, messageType);
                }

            } else {

                // Every type other than 1 to 5, including 0 from a missing or unparsable type, is
                // displayed but never written to the message-center table.
                String strImage = "";
                Bitmap bitmap = null;

                try {
                    strImage = remoteMessage.getData().get("image");
                    // A missing "image" key yields null, which getBitmapfromUrl turns into a null
                    // bitmap, so the text-only branch runs.
                    bitmap = getBitmapfromUrl(strImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    strImage = "";
                }


                ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcess);

                if(bitmap != null){

                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        sendNotifyAppRunningImage(strTitle, strMessage, strImage);
                    } else {
                        //Increment unread message count
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        // Same read-increment-write of "messagecount" as the stored-message
                        // branches, so these unstored messages also raise the unread count.
                        int counter = sp.getInt("messagecount", 0) + 1;
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("messagecount", counter);
                        editor.apply();

                        NotificationImage(strTitle, strMessage, messageType, bitmap);
                    }

                } else {


                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        sendNotifyAppRunning(strTitle, strMessage);
                    } else {
                        //Increment unread message count
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        // Text-only background delivery of an unstored message also raises the
                        // counter before posting.
                        int counter = sp.getInt("messagecount", 0) + 1;
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("messagecount", counter);
                        editor.apply();

                        Notification(strTitle, strMessage, messageType);
                    }

                }
            }
        }
    }



    /**
     * Posts a status-bar notification that opens MessageCenter when tapped, using the app launcher
     * image as the large icon.
     */
    public void Notification(String title,String content,int type) {
        Bitmap icon = BitmapFactory.decodeResource(
                getApplication().getResources(),
                R.drawable.ic_launcher);


        Random generator = new Random();
        // A random number from 0 to 999 is both the notification ID and the PendingIntent request
        // code, so each call usually adds a separate notification. A repeated number replaces the
        // earlier notification, and FLAG_UPDATE_CURRENT reuses the matching PendingIntent.
        int n = generator.nextInt(1000);
        Intent intent1 = new Intent(this, MessageCenter.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, n, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        // From API 26 every notification needs a channel. Calling createNotificationChannel again
        // with the same ID "ID" does not create a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ID", "Apple", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            // Before API 26 the builder takes no channel ID.
            builder = new NotificationCompat.Builder(getApplicationContext());

        }

        // setAutoCancel removes the notification when it is tapped, and the default notification
        // sound is attached.
        notificationManager.notify(n, builder
                .setSmallIcon(R.drawable.notification_tinker)
                .setTicker(title)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());

    }



    /**
     * Does the same as Notification but adds BigPictureStyle, so the expanded notification shows
     * the downloaded bitmap. It shares channel "ID" with the text variant, so both follow the same
     * channel settings.
     */
    public void NotificationImage(String title,String content,int type,Bitmap bitmap) {
        Bitmap icon = BitmapFactory.decodeResource(
                getApplication().getResources(),
                R.drawable.ic_launcher);


        Random generator = new Random();
        // Same random 0 to 999 ID scheme as Notification, so image and text notifications can
        // replace each other when their numbers match.
        int n = generator.nextInt(1000);
        Intent intent1 = new Intent(this, MessageCenter.class);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, n,intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ID", "Apple", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        }else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        notificationManager.notify(n, builder
                .setSmallIcon(R.drawable.notification_tinker)
                .setTicker(title)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap))
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());

    }



    /**
     * For foreground messages, starts FCMNotification with "title" and "message" extras so the
     * content appears inside the app.
     */
    private void sendNotifyAppRunning(String title, String content) {

        // Versions above API 16 use Notification.Builder, and older versions use the Notification
        // constructor. Both branches start the same activity with the same extras.
        if (Build.VERSION.SDK_INT > 16) {
            try{
                Intent intent1 = null;
                Notification notifyDetails = null;

                //get current time
                long time = System.currentTimeMillis();

                //create intent for the in-app notification screen
                intent1 = new Intent(this, FCMNotification.class);

                //create notification object
                notifyDetails = new Notification.Builder(this).
                        setSmallIcon(R.drawable.notification_tinker)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(time).build();

                intent1.putExtra("title", title);
                intent1.putExtra("message", content);

                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
                // Service context. Without it the launch throws, and the catch below would swallow
                // the error.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);

                notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
                notifyDetails.defaults |= Notification.DEFAULT_SOUND;
                notifyDetails.defaults |= Notification.DEFAULT_VIBRATE;
                notifyDetails.defaults |= Notification.DEFAULT_LIGHTS;
            }catch (Exception e){
                // Any failure, such as a refused activity launch, is only logged. A message of
                // type 3, 4 or 5 is still in the database.
                e.printStackTrace();
            }


        } else {
            try{
                Intent intent1 = null;
                Notification notifyDetails = null;

                long time = System.currentTimeMillis();

                // First parameter is the status bar icon
                // Second parameter is the text in the status bar when it first appears
                // Third parameter is the time to show in the event panel

                //create intent for the in-app notification screen
                intent1 = new Intent(this, FCMNotification.class);
                // Pre-API 17 form: the icon, the ticker text (here the message body) and the time
                // are passed to the constructor.
                notifyDetails = new Notification(R.drawable.notification_tinker,content, time);

                intent1.putExtra("title", title);
                intent1.putExtra("message", content);

                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starts the same activity with the same extras as the newer-API branch.
                startActivity(intent1);

                notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
                notifyDetails.defaults |= Notification.DEFAULT_SOUND;
                notifyDetails.defaults |= Notification.DEFAULT_VIBRATE;
                notifyDetails.defaults |= Notification.DEFAULT_LIGHTS;
            }catch (Exception e){
                e.printStackTrace();
            }



        }

    }


    /**
     * Image counterpart of sendNotifyAppRunning: starts FCMNotificationImage with the "title" and
     * "image" URL extras. The message text is not passed to that screen.
     */
    private void sendNotifyAppRunningImage(String title, String content, String image) {

        if (Build.VERSION.SDK_INT > 16) {
            try{
                Intent intent1 = null;
                Notification notifyDetails = null;

                //get current time
                long time = System.currentTimeMillis();

                //create intent for the in-app image notification screen
                intent1 = new Intent(this, FCMNotificationImage.class);

                //create notification object
                notifyDetails = new Notification.Builder(this).
                        setSmallIcon(R.drawable.notification_tinker)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(time).build();

                intent1.putExtra("title", title);
                intent1.putExtra("image", image);

                // A new-task flag is needed here too, because this runs from the service rather
                // than an activity.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);

                notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
                notifyDetails.defaults |= Notification.DEFAULT_SOUND;
                notifyDetails.defaults |= Notification.DEFAULT_VIBRATE;
                notifyDetails.defaults |= Notification.DEFAULT_LIGHTS;
            }catch (Exception e){
                // Launch failures are logged and otherwise ignored.
                e.printStackTrace();
            }


        } else {
            try{
                Intent intent1 = null;
                Notification notifyDetails = null;

                long time = System.currentTimeMillis();

                // First parameter is the status bar icon
                // Second parameter is the text in the status bar when it first appears
                // Third parameter is the time to show in the event panel

                //create intent for the in-app image notification screen
                intent1 = new Intent(this, FCMNotificationImage.class);
                // The legacy constructor path, used at API 16 and below.
                notifyDetails = new Notification(R.drawable.notification_tinker,content, time);

                intent1.putExtra("title", title);
                intent1.putExtra("image", image);

                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);

                notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
                notifyDetails.defaults |= Notification.DEFAULT_SOUND;
                notifyDetails.defaults |= Notification.DEFAULT_VIBRATE;
                notifyDetails.defaults |= Notification.DEFAULT_LIGHTS;
            }catch (Exception e){
                e.printStackTrace();
            }



        }

    }

    /**
     * Downloads the URL synchronously on the calling thread and decodes it. It returns null for a
     * null or malformed URL or a network error, because these throw and are caught. It also
     * returns null for data BitmapFactory cannot decode, because decodeStream returns null.
     */
    @Nullable
    public Bitmap getBitmapfromUrl(String imageUrl) {

        Bitmap bitmap = null;

        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream reads the whole response before the stream is closed.
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();

            // Callers treat null as "no image" and fall back to text display.
            return null;
        }

    }

}
