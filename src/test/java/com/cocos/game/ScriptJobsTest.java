/*
 * Launches the app before each test with the attribution statics cleared, then drives each bridge
 * event the script can send and checks the replies, the clipboard, the media store rows, the
 * attribution rules and the sign-in result. Saved images are checked by decoding the stored JPEG
 * with ImageIO. A replacement media provider makes a write fail. The sign-in result intent is
 * built from a serialized credential.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

public class ScriptJobsTest extends AppTestBase {
    private AppActivity app;
    private ClipboardManager clipboard;

    @Before
    public void start() throws Exception {
        // These statics outlive a test and the MyAF test sets them, so they are cleared before
        // every launch.
        MyApplication.uChannel = "";
        MyApplication.uInvite = "";
        app = launch(new Intent());
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void deviceInfoHasItsSixteenFieldsAndTheBuildValues() throws Exception {
        AppStart.fromScript("initNaticeInfo", "");
        JSONObject info = new JSONObject(sent("initNaticeInfo").get(0));
        // Both are empty because start cleared uChannel and uInvite.
        assertEquals("", info.getString("channelId"));
        assertEquals("", info.getString("referralCode"));
        assertEquals("A250416032533", info.getString("batchNo"));
        // The fields checked are at index 1 for the package name, 2 for the version name, 3 for
        // the version code, 12 for the core count and 13 for the external total size, in AppInfo's
        // order.
        String[] fields = info.getString("NativeDeviceInformation").split(",", -1);
        assertEquals(16, fields.length);
        assertEquals("com.gp.sa777", fields[1]);
        assertEquals("1.0", fields[2]);
        assertEquals("1", fields[3]);
        assertEquals("", fields[8]);
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), fields[12]);
        // The expected value goes through the same StorageUtils.formatSize call as AppInfo, so
        // both sides use one unit.
        assertEquals(StorageUtils.formatSize(StorageUtils.getExternalTotalSize()), Integer.parseInt(fields[13]));
    }

    @Test
    public void deviceIdIsTheSameMd5OnEachCall() throws Exception {
        AppStart.fromScript("deviceId", "");
        AppStart.fromScript("deviceId", "");
        String first = new JSONObject(sent("deviceId").get(0)).getString("deviceId");
        assertTrue(first.matches("[0-9a-f]{32}"));
        // Two calls must give the same id, so it does not change between requests.
        assertEquals(first, new JSONObject(sent("deviceId").get(1)).getString("deviceId"));
    }

    @Test
    public void nativeCopyPutsTheTextOnTheClipboard() {
        AppStart.fromScript("NativeCopy", "hello");
        assertEquals("hello", ClipUtils.getContentFromClipBoard(app));
        assertEquals(1, sent("NativeCopy").size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveImageWritesAJpegWithTheGivenPixels() throws Exception {
        // A 32x16 RGBA buffer with 4 bytes per pixel; i/4%32 is the column, so columns 0..15 are
        // red (R 255, B 0) and 16..31 are blue, green stays 0, and alpha is 255.
        byte[] rgba = new byte[32 * 16 * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            boolean left = i / 4 % 32 < 16;
            rgba[i] = (byte) (left ? 255 : 0);
            rgba[i + 2] = (byte) (left ? 0 : 255);
            rgba[i + 3] = (byte) 255;
        }
        AppStart.fromScript("saveImage", new JSONObject().put("base64Str", Base64.encodeToString(rgba, Base64.DEFAULT))
                .put("width", 32).put("height", 16).toString());
        // A result of "1" is the success reply to the script.
        assertEquals("1", new JSONObject(sent("saveImage").get(0)).getString("result"));

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        BufferedImage image;
        try (Cursor cursor = app.getContentResolver().query(images, new String[] {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.RELATIVE_PATH}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("image/jpeg", cursor.getString(1));
            assertTrue(cursor.getString(2).startsWith("Pictures/YourAppName"));
            image = ImageIO.read(app.getContentResolver().openInputStream(ContentUris.withAppendedId(images, cursor.getLong(0))));
        }
        assertEquals(32, image.getWidth());
        // JPEG is lossy, so thresholds are used instead of exact values: at (4,8) red must be
        // above 200 and blue below 60, and the reverse at (28,8).
        assertTrue((image.getRGB(4, 8) >> 16 & 0xFF) > 200 && (image.getRGB(4, 8) & 0xFF) < 60);
        assertTrue((image.getRGB(28, 8) & 0xFF) > 200 && (image.getRGB(28, 8) >> 16 & 0xFF) < 60);
    }

    @Test
    public void eachSavedImageHasItsOwnNameAndAFailedWriteIsReported() throws Exception {
        String image = new JSONObject().put("base64Str", "/wAA//8AAP8=").put("width", 2).put("height", 1).toString();
        AppStart.fromScript("saveImage", image);
        // The clock moves one second between the two saves, and the two rows must still carry
        // different display names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStart.fromScript("saveImage", image);
        Set<String> names = new HashSet<>();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        assertEquals(2, names.size());

        // A media store that takes the row but can't open the file for writing.
        ContentProvider media = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return uri; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal("media", media);
        AppStart.fromScript("saveImage", image);
        assertEquals("0", new JSONObject(sent("saveImage").get(2)).getString("result"));
    }

    @Test
    public void clipboardAttributionIsForwardedOnlyAfterJsbInitAndOnlyAsJsonWithItsKeys() throws Exception {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "{\"u_redeem\":\"R1\",\"extra\":2}"));
        // Clipboard JSON found before jsbInit is held back and not sent.
        NaticeInfoUtils.getInstance().dealWebAttributtion();
        assertTrue(sent("onAppOpenAttributionAF").isEmpty());

        AppStart.fromScript("jsbInit", "");
        // Every key of the clipboard JSON is forwarded, not only u_redeem.
        JSONObject attribution = new JSONObject(sent("onAppOpenAttributionAF").get(0));
        assertEquals("R1", attribution.getString("u_redeem"));
        assertEquals(2, attribution.getInt("extra"));

        // Plain text, JSON without u_redeem, and an empty clip each add no event on a later
        // jsbInit.
        for (String text : new String[] {"hello", "{\"other\":1}", ""}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
            AppStart.fromScript("jsbInit", "");
        }
        assertEquals(1, sent("onAppOpenAttributionAF").size());
    }

    @Test
    public void conversionDataKeepsNineteenCharCampaignAndSixToEightCharAdGroupAndWaitsForJsbInit() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("campaign", "1234567890123456789");
        data.put("adgroup", "abcdef");
        MyAF.getInstance().onConversionDataSuccess(data);
        // The kept values wait for jsbInit before anything is sent.
        assertTrue(sent("onAppOpenAttributionAF").isEmpty());

        AppStart.fromScript("jsbInit", "");
        JSONObject attribution = new JSONObject(sent("onAppOpenAttributionAF").get(0));
        assertEquals("1234567890123456789", attribution.getString("u_channel"));
        assertEquals("abcdef", attribution.getString("u_invite"));

        Map<String, String> open = new HashMap<>();
        // An 18-character campaign and a 9-character ad group are rejected, then a 5-character ad
        // group, so the statics keep the earlier values.
        open.put("campaign", "123456789012345678");
        open.put("adgroup", "abcdefghi");
        MyAF.getInstance().onAppOpenAttribution(open);
        open.put("adgroup", "abcde");
        MyAF.getInstance().onAppOpenAttribution(open);
        assertEquals("1234567890123456789", MyApplication.uChannel);
        assertEquals("abcdef", MyApplication.uInvite);
        open.put("adgroup", "abcdefgh");
        MyAF.getInstance().onAppOpenAttribution(open);
        // Index 3: jsbInit sent one event, then each of the three onAppOpenAttribution calls
        // forwarded one, even when nothing was kept, so the fourth carries "abcdefgh".
        assertEquals("abcdefgh", new JSONObject(sent("onAppOpenAttributionAF").get(3)).getString("u_invite"));
    }

    private static long timerThreads() {
        // Counts threads carrying java.util.Timer's default "Timer-" name prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void adjustInfoRunsOnTheAdjustSdkWithoutACrash() throws Exception {
        // Under Robolectric no Adjust id becomes available, so nothing is sent and adjustAdid
        // stays null.
        AppStart.fromScript("SET_ADJUST_INFO", "");
        Thread.sleep(1000);
        long timers = timerThreads();
        Thread.sleep(1000);
        assertTrue(sent("SET_ADJUST_INFO").isEmpty());
        assertTrue(MyAdjust.getInstance().adjustAdid == null);
        // Each poll's Timer ends after its run, so the threads do not pile up while the id is empty.
        assertTrue(timerThreads() <= timers + 2);
    }

    @Test
    public void googleLoginFailsWithoutPlayServicesAndACredentialSendsItsIdToken() throws Exception {
        // Without Play services the sign-in request fails and logs under the googleLogin tag.
        AppStart.fromScript("googleLogin", "");
        waitFor(() -> !ShadowLog.getLogsForTag("googleLogin").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("googleLogin").get(0).msg.startsWith("17"));

        // SignInCredential has no public constructor, so one is reached by reflection; the id
        // token is the seventh argument.
        Constructor<SignInCredential> constructor = SignInCredential.class.getDeclaredConstructor(String.class,
                String.class, String.class, String.class, Uri.class, String.class, String.class, String.class,
                PublicKeyCredential.class);
        constructor.setAccessible(true);
        Intent result = new Intent();
        // The status and the credential are serialized under the extra keys "status" and
        // "sign_in_credential", where the sign-in client reads them from the result intent.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, result, "status");
        SafeParcelableSerializer.serializeToIntentExtra(
                constructor.newInstance("player@test", null, null, null, null, null, "id-token", null, null),
                result, "sign_in_credential");
        // onActivityResult is called directly with the request code, as if the sign-in screen had
        // returned.
        app.onActivityResult(AppActivity.REQ_GOOGLE_LOGIN, Activity.RESULT_OK, result);
        assertEquals("id-token", new JSONObject(sent("googleLogin").get(0)).getString("idToken"));
    }
}
