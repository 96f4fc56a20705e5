/*
 * Robolectric tests that feed data-only Firebase messages to MyFirebaseMessagingService. For each
 * type value and app state they check what the message centre stores, the unread count in default
 * SharedPreferences, the notifications posted and the screens started. receive fakes the running
 * task and the importance of the app's process through ShadowActivityManager, so the service sees
 * the app either in front or in the background. A MockWebServer serves one PNG at /offer.png and
 * 404 for any other path, so image messages can succeed or fail. Type 2 instead rewrites the API
 * domain and stage, which a test checks against an ApiServer stub.
 */
package com.apple.row.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.row.calls.Firebase.MyFirebaseMessagingService;
import com.apple.row.calls.Service.RefreshToken;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.stubs.ApiServer;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.ui.messagecenter.MessageCenter;
import com.apple.row.calls.ui.notification.FCMNotification;
import com.apple.row.calls.ui.notification.FCMNotificationImage;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Push messages, the message centre and the in-app notification screens. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs onCreate, so onMessageReceived can be called on it
     * directly.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final MockWebServer images = new MockWebServer();
    private String imageUrl;

    @Before
    public void serveImage() throws IOException {
        // The launcher icon from the app's resources supplies real PNG bytes; the path is resolved
        // against the directory the tests run from.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only /offer.png gets the image; every other path gets 404, which the
                // failing-image test relies on.
                return request.getPath().equals("/offer.png")
                        ? new MockResponse().setBody(new Buffer().write(png)) : new MockResponse().setResponseCode(404);
            }
        });
        images.start();
        // The absolute URL of the served image, sent in messages as their image field.
        imageUrl = images.url("/offer.png").toString();
    }

    @After
    public void stopImages() throws IOException {
        images.shutdown();
    }

    /** Since Android 5 the running tasks hold the app's own task even in background; its process tells. */
    private void receive(String type, String image, int importance) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, MessageCenter.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The fake process entry takes this process's own pid so that it describes the running
        // app.
        process.pid = android.os.Process.myPid();
        process.importance = importance;
        ShadowActivityManager activities = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // The task and process lists are replaced on every call, so each message sees only the
        // state set up for it.
        activities.setTasks(Collections.singletonList(task));
        activities.setProcesses(Collections.singletonList(process));
        Map<String, String> data = new HashMap<>();
        // The title embeds the type, so a message without a type is titled "Offer null"; tests
        // tell messages apart by their titles.
        data.put("title", "Offer " + type);
        data.put("message", "Double credit today");
        // When null, type and image are left out of the data instead of being sent empty, so
        // messages that lack them can be tested.
        if (type != null) {
            data.put("type", type);
        }
        if (image != null) {
            data.put("image", image);
        }
        // Stores, notifications and started activities are checked right after this call returns,
        // with no looper wait.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private void receiveInBackground(String type, String image) {
        // IMPORTANCE_SERVICE ranks below foreground, so the service is expected to treat the app
        // as being in the background.
        receive(type, image, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
    }

    private void receiveInFront(String type, String image) {
        receive(type, image, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int unread() {
        // The unread count lives under messagecount and reads 0 when it was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("messagecount", 0);
    }

    private Cursor messages() {
        return new CallLogDatabaseHelper(context).getMessageCenter();
    }

    private Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void type2SwitchesTheApiDomainAndStageOfTheNextApiCall() throws Exception {
        ApiServer server = new ApiServer("v2");
        server.addUser("1001", "secret", "token-1", new JSONObject());
        final CustomPreferences prefs = new CustomPreferences(context);
        prefs.setUserName("1001");
        prefs.setPassword("secret");
        Map<String, String> data = new HashMap<>();
        data.put("type", "2");
        data.put("domain", server.start());
        data.put("stage", "v2");
        // Type 2 carries a domain and a stage instead of a title. Afterwards the stage must be v2,
        // a token refresh must reach the new stub, which shows that the domain changed too, and
        // nothing may go to the message centre.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());

        assertEquals("v2", prefs.getAPIStage());
        new RefreshToken(prefs, context).RefreshToken();
        Await.until(() -> prefs.getAccessToken().length() > 0);
        assertEquals(server.tokenOf("1001"), prefs.getAccessToken());
        assertEquals(0, messages().getCount());
        // This test alone starts an ApiServer, so it stops it itself.
        server.stop();
    }

    @Test
    public void type4InBackgroundIsStoredCountedAndNotifiedOpeningTheMessageCentre() {
        receiveInBackground("4", null);

        Cursor row = messages();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Offer 4", row.getString(row.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_TITLE)));
        // MESSAGE_FIRST of 1 marks the new row as unread.
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_FIRST)));
        assertEquals(1, unread());
        Notification notification = notifications().get(0);
        assertEquals("Offer 4", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double credit today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MessageCenter, as read from the saved intent of its
        // PendingIntent.
        assertEquals(MessageCenter.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void type5InFrontOpensTheNotificationScreenAndPostsNothing() {
        receiveInFront("5", null);

        assertEquals(1, messages().getCount());
        // In front the unread counter stays 0 and nothing is posted, but the message is still
        // stored and FCMNotification is started with title and message extras.
        assertEquals(0, unread());
        assertTrue(notifications().isEmpty());
        Intent started = nextStartedActivity();
        assertEquals(FCMNotification.class.getName(), started.getComponent().getClassName());
        assertEquals("Offer 5", started.getStringExtra("title"));
        assertEquals("Double credit today", started.getStringExtra("message"));
    }

    @Test
    public void type3WithAnImageStoresItsUrlAndShowsThePicture() {
        // In the background, a type 3 with a reachable image stores its URL, raises the unread
        // count and posts a big-picture notification.
        receiveInBackground("3", imageUrl);
        Cursor row = messages();
        row.moveToFirst();
        assertEquals(imageUrl, row.getString(row.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_IMAGE_URL)));
        assertEquals(1, unread());
        assertEquals(Notification.BigPictureStyle.class.getName(),
                notifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));

        // The same message in front starts FCMNotificationImage with the URL instead and posts
        // nothing, so the notification count stays 1.
        receiveInFront("3", imageUrl);
        Intent started = nextStartedActivity();
        assertEquals(FCMNotificationImage.class.getName(), started.getComponent().getClassName());
        assertEquals(imageUrl, started.getStringExtra("image"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void type3WhoseImageFailsFallsBackToThePlainNotification() {
        // /missing.png gets 404, so no image can be loaded; the message is still stored and a
        // plain notification with no template extra is posted.
        receiveInBackground("3", images.url("/missing.png").toString());

        assertEquals(1, messages().getCount());
        Notification notification = notifications().get(0);
        assertEquals("Offer 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void otherTypesNotifyWithoutStoringAndType1ShowsNothing() {
        receiveInBackground(null, null);
        receiveInBackground("0", null);
        // No type and type "0" each give a notification and one unread, but the assertion on
        // messages below shows that neither is stored.
        assertEquals(2, notifications().size());
        assertEquals(2, unread());

        receiveInFront("6", null);
        assertEquals(FCMNotification.class.getName(), nextStartedActivity().getComponent().getClassName());

        receiveInFront("1", null);
        receiveInBackground("1", null);
        assertEquals(0, messages().getCount());
        assertEquals(2, notifications().size());
        // getNextStartedActivity removes what it returns, so the FCMNotification taken for type 6
        // does not count here; null means type 1 started nothing in front or in the background.
        assertNull(nextStartedActivity());
    }

    @Test
    public void messageCentreListsNewestFirstAndMarksRead() {
        receiveInBackground("4", null);
        // Type 5 arrives second and is stored even in the background, so the list must show it
        // first.
        receiveInBackground("5", null);

        MessageCenter screen = Robolectric.buildActivity(MessageCenter.class).setup().get();

        // Opening MessageCenter is expected to mark every row read, turning MESSAGE_FIRST to 0.
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("Offer 5", ((Map<?, ?>) screen.getListAdapter().getItem(0)).get(CallLogDatabaseHelper.MESSAGE_TITLE));
        assertEquals("Offer 4", ((Map<?, ?>) screen.getListAdapter().getItem(1)).get(CallLogDatabaseHelper.MESSAGE_TITLE));
        Cursor rows = messages();
        while (rows.moveToNext()) {
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow(CallLogDatabaseHelper.MESSAGE_FIRST)));
        }
    }

    @Test
    public void notificationScreenShowsTitleAndMessageAndOkClosesIt() {
        receiveInFront("4", null);
        // The screen is built from the intent the service started, so it receives the same title
        // and message extras.
        FCMNotification screen = Robolectric.buildActivity(FCMNotification.class, nextStartedActivity()).setup().get();

        assertEquals("Offer 4", ((TextView) screen.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals("Double credit today", ((TextView) screen.findViewById(R.id.txtMessage)).getText().toString());
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void imageScreenShowsTheDownloadedImage() throws InterruptedException {
        receiveInFront("3", imageUrl);
        FCMNotificationImage screen = Robolectric.buildActivity(FCMNotificationImage.class, nextStartedActivity()).setup().get();
        final ImageView image = screen.findViewById(R.id.imgNotification);

        // The image loads asynchronously, so the test waits until the ImageView holds a drawable.
        Await.until(() -> image.getDrawable() != null);
        assertEquals("Offer 3", ((TextView) screen.findViewById(R.id.txtHeading)).getText().toString());
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
    }
}
