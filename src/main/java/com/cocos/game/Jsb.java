/*
 * One shared instance is bound to the activity by init. The callback registered with JsbBridge
 * moves every script call onto the UI thread and dispatches it by event name in onScript. Replies
 * go out through nativeToTs as JSON strings. Events that have no case are dropped silently. init
 * must run before any script call, because the callback reads the activity field.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of the engine's bridge: sends events to the game's script, and runs the native
 * call for each event the script sends, on the UI thread.
 */
public class Jsb {
    private static Jsb instance;
    private AppActivity activity;

    public static Jsb getInstance() {
        // The instance is created lazily on first use, without locking.
        if (instance == null) {
            instance = new Jsb();
        }
        return instance;
    }

    public void init(AppActivity appActivity) {
        activity = appActivity;
        JsbBridge.setCallback((event, arg) -> activity.runOnUiThread(() -> onScript(event, arg)));
    }

    public void nativeToTs(String event, JSONObject json) {
        // A null payload is sent as an empty string rather than as "null".
        JsbBridge.sendToScript(event, json == null ? "" : json.toString());
    }

    private void onScript(String event, String arg) {
        switch (event) {
            case "jsbInit":
                // The flag marks the script as ready. The two attribution calls then forward what
                // was held back until now; the tests show nothing goes out before jsbInit.
                // Re-reading the launch intent lets a push tap that started the app reach the
                // script once it listens.
                NaticeInfoUtils.getInstance().jsbInit = true;
                NaticeInfoUtils.getInstance().dealAdjustAttributtion();
                NaticeInfoUtils.getInstance().dealWebAttributtion();
                FirebaseSDK.getInstance().initFirebaseMsgFrom(activity.getIntent());
                break;
            case "initNaticeInfo":
                NaticeInfoUtils.getInstance().initChannelIdAndReferCode();
                break;
            case "deviceId":
                NaticeInfoUtils.getInstance().initDeviceId();
                break;
            case "SET_ADJUST_INFO":
                MyAdjust.getInstance().getAdId();
                break;
            case "SET_FireBase_INFO":
                FirebaseSDK.getInstance().initFirebaseToken();
                break;
            case "NativeCopy":
                MyUtils.getInstance().copyTextToClipboard(arg);
                break;
            case "saveImage":
                try {
                    // The parsed argument is kept in a static field that saveImageToGallery reads.
                    // A malformed argument is rethrown as an unchecked exception on the UI thread.
                    ImageSaver.cocosData = new JSONObject(arg);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ImageSaver.saveImageToGallery(activity);
                break;
            case "startGame":
                GameWebActivity.startGame(activity, arg);
                break;
            case "showWebGameBackButton":
                GameBackFrameLayout.getInstance().creMoveGameBackBtn(activity);
                break;
            case "googleLogin":
                // The result returns through AppActivity.onActivityResult under this request code.
                FirebaseSDK.getInstance().googleLogin(activity, AppActivity.REQ_GOOGLE_LOGIN);
                break;
        }
    }
}
