/*
 * Drives the web-game flow under Robolectric. A script call through AppStart.fromScript makes the
 * running AppActivity start GameWebActivity, and the test builds that intent into a live activity.
 * Tests then use synthetic touches, key presses and dialog clicks. They check the WebView's last
 * URL, the requested orientation, the finishing state and how many closeWebGameBackButton entries
 * sent returns. The GAME template takes the screen flag through %s, so false and true give the
 * portrait and landscape cases.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gp.sa777.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebGameTest extends AppTestBase {
    /**
     * %s takes a bare JSON boolean, so String.format(GAME, false) gives "screen":false. The title,
     * content, confirm and cancel texts are the ones the leave-dialog test expects to see.
     */
    private static final String GAME = "{\"url\":\"https://games.test/play\",\"screen\":%s,"
            + "\"title\":\"Leave?\",\"content\":\"Back to the lobby\",\"confirm\":\"Yes\",\"cancel\":\"No\"}";

    /** The script's startGame, then the GameWebActivity it starts. */
    private GameWebActivity startGame(String json) throws Exception {
        // The script call needs a running AppActivity, and its shadow records the intent started,
        // which getNextStartedActivity then takes.
        AppActivity app = launch(new Intent());
        AppStart.fromScript("startGame", json);
        Intent started = shadowOf(app).getNextStartedActivity();
        // If the script call launched nothing, started is null and this line throws before the
        // class name is compared.
        assertEquals(GameWebActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so the views and the page load exist before any
        // test reads them.
        return Robolectric.buildActivity(GameWebActivity.class, started).setup().get();
    }

    /** A finger down on the view, moved by (dx, dy), then up. */
    private static void touch(View view, float dx, float dy) {
        // Events land 5 px inside the view's left and top as given by getX/getY, and all three
        // share one time stamp.
        float x = view.getX() + 5;
        float y = view.getY() + 5;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advances the main looper by 100 ms so that work posted by the touch handling runs before
        // the caller's assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static TextView text(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void startGameLoadsTheUrlPortraitWhenScreenIsFalse() throws Exception {
        GameWebActivity web = startGame(String.format(GAME, false));
        WebView webView = web.findViewById(R.id.webview);
        assertEquals("https://games.test/play", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());
    }

    @Test
    public void aPageAskingForCameraOrMicrophoneIsDenied() throws Exception {
        GameWebActivity web = startGame(String.format(GAME, false));
        // A one-element array lets the anonymous request record its answer, because an inner class
        // can only capture effectively final locals; null means neither grant nor deny was called.
        String[] answer = {null};
        // The request goes straight to the WebChromeClient the activity installed on its WebView,
        // asking for both camera and microphone at once.
        shadowOf((WebView) web.findViewById(R.id.webview)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://games.test"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        });
        assertEquals("deny", answer[0]);
    }

    @Test
    public void emptyUrlLoadsNothingAndStaysOpen() throws Exception {
        // Only url is given, and it is empty, so the screen flag and the dialog texts are absent.
        GameWebActivity web = startGame("{\"url\":\"\"}");
        assertNull(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertFalse(web.isFinishing());
    }

    @Test
    public void tapOnFloatingButtonShowsLeaveDialogAndConfirmLeaves() throws Exception {
        GameWebActivity web = startGame(String.format(GAME, false));
        // A 2 px move must still count as a tap, unlike the 60 by 80 move in the drag test.
        touch(web.findViewById(R.id.dragview), 2, 2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Leave?", text(dialog, R.id.tvTitle).getText().toString());
        assertEquals("Back to the lobby", text(dialog, R.id.tvContent).getText().toString());
        assertEquals("No", text(dialog, R.id.tvCancel).getText().toString());
        TextView confirm = text(dialog, R.id.tvConfirm);
        assertEquals("Yes", confirm.getText().toString());
        // portrait game: the buttons stand one above the other
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) confirm.getParent()).getOrientation());

        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(web.isFinishing());
        assertEquals(1, sent("closeWebGameBackButton").size());
    }

    @Test
    public void backKeyShowsLandscapeDialogThatCancelAndCloseOnlyDismiss() throws Exception {
        // true makes the game landscape, so the dialog buttons are expected side by side.
        GameWebActivity web = startGame(String.format(GAME, true));
        // Each pass presses back again and checks a fresh dialog, so cancel and the close icon are
        // each tested alone.
        for (int id : new int[] {R.id.tvCancel, R.id.ivClose}) {
            web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(LinearLayout.HORIZONTAL,
                    ((LinearLayout) dialog.findViewById(R.id.tvConfirm).getParent()).getOrientation());
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        assertFalse(web.isFinishing());
        assertTrue(sent("closeWebGameBackButton").isEmpty());
    }

    @Test
    public void draggingTheFloatingButtonMovesItAndOpensNothing() throws Exception {
        GameWebActivity web = startGame(String.format(GAME, false));
        View button = web.findViewById(R.id.dragview);
        float x = button.getX();
        touch(button, 60, 80);
        // A tolerance of 0.1 px, so any real shift of x passes.
        assertNotEquals(x, button.getX(), 0.1);
        // Null means no dialog was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backButtonOverGameDragsOnScreenAndTapAsksBeforeClosing() throws Exception {
        AppActivity app = launch(new Intent());
        AppStart.fromScript("showWebGameBackButton", "");
        ViewGroup content = app.findViewById(android.R.id.content);
        // The back-button layer is taken to be the last child added to the content view.
        ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        View button = layer.getChildAt(0);

        // A 5000 px drag goes far past the screen edge, and the checks after it require that the
        // button stays within the display width.
        touch(button, 5000, 5000);
        assertTrue(button.getX() > 0);
        assertTrue(button.getX() + button.getWidth() <= app.getResources().getDisplayMetrics().widthPixels);
        assertNull(ShadowDialog.getLatestDialog());

        // A zero move is a tap and must open the AlertDialog.
        touch(button, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("back to Game?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative answer the layer is still the top child of the content view.
        assertEquals(layer, content.getChildAt(content.getChildCount() - 1));

        touch(button, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the positive click posted before the parent and sent checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(layer.getParent());
        assertEquals(1, sent("closeWebGameBackButton").size());
    }
}
