/*
 * Exercises MyFirebaseMessagingService directly. Before each test the providers are hosted,
 * binding WorkManager and Firebase to this run's app, and the service is created through
 * Robolectric. Messages are built as FCM bundles, and the posted notifications and the intents
 * behind their PendingIntents are read back from Robolectric's shadows. The tests cover the
 * notification's fields, the rule that a body is needed, images loaded off the main thread,
 * data-only messages handed to MyWorker, the EMAIL_BONUS path, taps at start and while running,
 * and the token flow.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.gp.sa777.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppTestBase {
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void startService() throws Exception {
        // Providers are hosted here as well as in launch, because the service is created before
        // any activity and already needs them.
        AppStart.hostProviders();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message as FCM hands it over: notification keys gcm.n.*, the rest is data. */
    private static RemoteMessage message(String body, String... data) {
        Bundle bundle = new Bundle();
        // gcm.n.e set to "1" makes RemoteMessage.getNotification() non-null; a null body therefore
        // builds a data-only message.
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Bonus");
            bundle.putString("gcm.n.body", body);
        }
        // Data is given as alternating key and value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    private static Intent tapIntent(Notification notification) {
        // Robolectric's shadow keeps the intent that the PendingIntent wraps, so a test can launch
        // it as if the notification were tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationIsPostedWithItsTextsOptionsAndTapIntent() {
        // Keys under gcm.n. become notification options, with event_time in milliseconds and
        // lights and vibration given as JSON arrays; the href keys and extend are data that must
        // reappear on the tap intent.
        service.onMessageReceived(message("100 coins", "gcm.n.ticker", "New bonus",
                "gcm.n.notification_count", "3", "gcm.n.event_time", "1700000000000",
                "gcm.n.vibrate_timings", "[100, 200]", "gcm.n.light_settings", "[\"#00FF00\", 300, 1000]",
                "hrefType", "2", "hrefUrl", "https://a.test", "hrefRefer", "PUSH", "hrefId", "7",
                "extend", "{\"code\":\"C0DE\"}"));

        Notification n = posted().get(0);
        // The notification goes to the channel named by the default_notification_channel_id
        // resource.
        assertEquals(service.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100 coins", n.extras.getString(Notification.EXTRA_TEXT));
        // The big-text style carries the same full body as the collapsed text.
        assertEquals("100 coins", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("New bonus", n.tickerText.toString());
        assertEquals(3, n.number);
        // gcm.n.event_time becomes the notification's when, unchanged.
        assertEquals(1700000000000L, n.when);

        Intent tap = tapIntent(n);
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("2", tap.getStringExtra("hrefType"));
        assertEquals("https://a.test", tap.getStringExtra("hrefUrl"));
        assertEquals("PUSH", tap.getStringExtra("hrefRefer"));
        assertEquals("7", tap.getStringExtra("hrefId"));
        // extend travels on the tap intent as the raw JSON string, not parsed.
        assertEquals("{\"code\":\"C0DE\"}", tap.getStringExtra("extend"));
    }

    @Test
    public void noBodyPostsNothingAndStickyStaysAfterTap() {
        Bundle noBody = new Bundle();
        noBody.putString("gcm.n.e", "1");
        noBody.putString("gcm.n.title", "Only a title");
        // A title without a body posts nothing.
        service.onMessageReceived(new RemoteMessage(noBody));
        assertTrue(posted().isEmpty());

        service.onMessageReceived(message("stays", "gcm.n.sticky", "true"));
        // gcm.n.sticky "true" clears FLAG_AUTO_CANCEL, so a tap leaves the notification in place.
        assertEquals(0, posted().get(0).flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void imageIsLargeIconAndBigPictureAndAFailedImageStillPosts() throws Exception {
        File image = File.createTempFile("push", ".png");
        // An 8x8 PNG written to a temp file, so that gcm.n.image is a file URI that can be loaded.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.onMessageReceived(message("with image", "gcm.n.image", image.toURI().toString()));
        // The image is fetched off the main thread, so the post has to be awaited.
        waitFor(() -> posted().size() == 1);
        Notification n = posted().get(0);
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));

        // A URI to a file that does not exist; the notification must still be posted, without a
        // large icon.
        service.onMessageReceived(message("no image", "gcm.n.image", new File(image + ".missing").toURI().toString()));
        waitFor(() -> posted().size() == 2);
        // The notification is found by its text rather than by its position in the list.
        Notification failed = posted().stream()
                .filter(p -> "no image".equals(p.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertNull(failed.getLargeIcon());
    }

    @Test
    public void dataMessageRunsMyWorker() throws Exception {
        // No body makes this a data-only message, which enqueues MyWorker tagged with its class
        // name.
        service.onMessageReceived(message(null, "hrefType", "1"));
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        String tag = MyWorker.class.getName();
        waitFor(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosByTag(tag).get();
                // The latest WorkInfo under the tag is the one checked.
                return !infos.isEmpty() && infos.get(infos.size() - 1).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                return false;
            }
        });
        List<WorkInfo> infos = work.getWorkInfosByTag(tag).get();
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(infos.size() - 1).getState());
    }

    @Test
    public void emailBonusIsSentOnReceiptWithoutExtendInTheTap() throws Exception {
        // hrefRefer EMAIL_BONUS sends the four href values to the script as soon as the message
        // arrives, before any tap.
        service.onMessageReceived(message("mail", "hrefType", "3", "hrefUrl", "u", "hrefRefer", "EMAIL_BONUS",
                "hrefId", "9", "extend", "{\"code\":\"X\"}"));
        JSONObject bonus = new JSONObject(sent("EMAIL_BONUS").get(0));
        assertEquals("3", bonus.getString("hrefType"));
        assertEquals("u", bonus.getString("hrefUrl"));
        assertEquals("EMAIL_BONUS", bonus.getString("hrefRefer"));
        assertEquals("9", bonus.getString("hrefId"));
        // For EMAIL_BONUS the tap intent leaves out extend.
        assertFalse(tapIntent(posted().get(0)).hasExtra("extend"));

        service.onMessageReceived(message("other", "hrefRefer", "PUSH"));
        // A message with any other hrefRefer sends no EMAIL_BONUS, so the count stays 1.
        assertEquals(1, sent("EMAIL_BONUS").size());
    }

    @Test
    public void tapAtStartAfterJsbInitSendsDeepLinkAndCopiesTheCode() throws Exception {
        service.onMessageReceived(message("tap me", "hrefType", "2", "hrefUrl", "u", "hrefRefer", "PUSH",
                "hrefId", "5", "extend", "{\"code\":\"C0DE\"}"));
        // Launching with the tap intent stands for a cold start from the notification; nothing
        // reaches the script until it sends jsbInit.
        launch(tapIntent(posted().get(0)));
        assertTrue(sent("onDeepLinking").isEmpty());

        AppStart.fromScript("jsbInit", "");
        JSONObject link = new JSONObject(sent("onDeepLinking").get(0));
        assertEquals("2", link.getString("hrefType"));
        assertEquals("5", link.getString("hrefId"));
        // The code field inside extend becomes u_redeem, is copied to the clipboard, and produces
        // one NativeCopy event.
        assertEquals("C0DE", link.getString("u_redeem"));
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("C0DE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, sent("NativeCopy").size());
    }

    @Test
    public void tapWhileRunningSendsDeepLinkAndAnExtendWithoutCodeAddsNoRedeem() throws Exception {
        launch(new Intent());
        service.onMessageReceived(message("tap me", "hrefType", "2", "hrefRefer", "PUSH", "extend", "{\"gift\":1}"));
        // newIntent goes through AppActivity.onNewIntent, the path for a tap while the app is
        // already running.
        controller.newIntent(tapIntent(posted().get(0)));
        JSONObject link = new JSONObject(sent("onDeepLinking").get(0));
        assertEquals("PUSH", link.getString("hrefRefer"));
        // An extend without a code field adds no u_redeem and copies nothing.
        assertFalse(link.has("u_redeem"));
        assertTrue(sent("NativeCopy").isEmpty());
    }

    @Test
    public void newTokenIsSavedSentAndAnsweredToTheScript() throws Exception {
        launch(new Intent());
        // A new token is sent to the script at once and saved; the script's later
        // SET_FireBase_INFO request is answered from the saved value.
        service.onNewToken("token-1");
        assertEquals("token-1", new JSONObject(sent("SET_FireBase_INFO").get(0)).getString("firebaseToken"));

        AppStart.fromScript("SET_FireBase_INFO", "");
        assertEquals("token-1", new JSONObject(sent("SET_FireBase_INFO").get(1)).getString("firebaseToken"));
    }

    @Test
    public void withoutSavedTokenFirebaseIsAskedAndItsFailureIsHandled() throws Exception {
        launch(new Intent());
        // With no saved token, FirebaseMessaging is asked for one; here that fails, the failure is
        // logged under the FirebaseMessaging tag, and nothing is sent.
        AppStart.fromScript("SET_FireBase_INFO", "");
        waitFor(() -> ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(log -> log.msg.startsWith("FirebaseMessaging exception=")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(log -> log.msg.startsWith("FirebaseMessaging exception=")));
        assertTrue(sent("SET_FireBase_INFO").isEmpty());
    }
}
