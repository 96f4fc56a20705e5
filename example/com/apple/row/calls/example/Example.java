/*
 * Drives the app end to end under Robolectric, using the same steps a registered user would. It
 * starts an ApiServer with one user and that user's SIP and tunnel settings, and fills
 * CustomPreferences as the registration screens would. It then builds LauncherActivity, and after
 * that the screen the launcher asked for. Once VerifyPhoneNumber has finished, it prints the
 * stored SIP settings and the accounts in hdLibManager's core. Finally it marks the process as not
 * in front, delivers a type 4 data message to MyFirebaseMessagingService, and prints the
 * notifications posted and the message-centre rows. The preferences must be written before the
 * launcher is built, because LauncherActivity reads the verify type in onCreate.
 */
package com.apple.row.calls.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.apple.row.calls.Await;
import com.apple.row.calls.Firebase.MyFirebaseMessagingService;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.stubs.ApiServer;
import com.apple.row.calls.tinkerLibs.hdLibManager;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.ui.launcher.LauncherActivity;
import com.apple.row.calls.ui.verifysms.VerifyPhoneNumber;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app run in its host, Robolectric: a registered user starts the app, logs in against the
 * stand-in API server, then a push message of type 4 arrives while another app is in front.
 * Run it with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stage given here is the same "v1" that is later stored as the API stage, since
        // APIService sends the stage as the first path segment.
        ApiServer server = new ApiServer("v1");
        // The returned text becomes the API domain, both in the user's settings and in the
        // preferences, so the app's calls are addressed to this server.
        String apiDomain = server.start();
        server.addUser("1001", "secret", "token-1", new JSONObject().put("domain", "sip.example.com")
                .put("proxy", "proxy.example.com").put("transport", "tcp").put("api_domain", apiDomain)
                .put("tunnelPort", "443").put("tunnelhost", "tunnel.example.com").put("mediaEncryption", "SRTP")
                .put("tunnelSip", "").put("tunnelMode", "Enabled"));

        // What the registration screens store for a registered user.
        CustomPreferences prefs = new CustomPreferences(app);
        prefs.setUserName("1001");
        prefs.setPassword("secret");
        prefs.setAccessToken("token-1");
        // Any value but "auto" (case ignored) makes LauncherActivity open VerifyPhoneNumber rather
        // than SmsSend.
        prefs.setMobileVerifyType("otp");
        prefs.setAPIDomain(apiDomain);
        prefs.setAPIStage("v1");

        // The host starts the app, then each screen the app asks for.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Robolectric records the launcher's startActivity intent without running it, so the next
        // screen is built by hand from this intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("LauncherActivity opened " + next.getComponent().getShortClassName());
        final Activity verify = Robolectric.buildActivity(VerifyPhoneNumber.class, next).setup().get();
        // Waits until the verification screen calls finish, so that what it started and what it
        // stored are read only afterwards.
        Await.until(verify::isFinishing);
        System.out.println("VerifyPhoneNumber opened " + shadowOf(verify).getNextStartedActivity().getComponent().getShortClassName());
        System.out.println("SIP settings: domain " + prefs.getDomain() + ", proxy " + prefs.getProxy() + ", transport "
                + prefs.getTranport() + ", tunnel " + prefs.getTunnelMode() + " " + prefs.getTunnelHost() + ":"
                + prefs.getTunnelPort() + ", media encryption " + prefs.getMediaEncryption());
        // The core exists because LauncherActivity.onCreate ran hdLibManager.createAndStart;
        // getInstance would otherwise return null.
        for (LinphoneCore.Account account : hdLibManager.getInstance().getLc().getAccounts()) {
            System.out.println("SIP account: " + account.identity.asStringUriOnly() + " via " + account.proxy
                    + " (" + account.identity.getTransport() + ")");
        }

        // Firebase hands a message to the service while another app is in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        // Service importance, not foreground, is what makes the app's own process appear to be in
        // the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        // The process list that ActivityManager reports is replaced by this single entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Map<String, String> data = new HashMap<>();
        data.put("type", "4");
        data.put("title", "Weekend offer");
        data.put("message", "Double credit on every top-up");
        // setupService creates the service and runs its onCreate; the message is then handed to it
        // directly, as Firebase would.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());

        // getSavedIntent unwraps the notification's PendingIntent, so the printout names the
        // screen a tap would open.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        Cursor rows = new CallLogDatabaseHelper(app).getMessageCenter();
        while (rows.moveToNext()) {
            System.out.println("Message centre: " + rows.getString(rows.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_TITLE))
                    + " - " + rows.getString(rows.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_SUBTITLE))
                    + " (unread: " + rows.getInt(rows.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_FIRST)) + ")");
        }
        rows.close();
        server.stop();
    }
}
