/*
 * Hosts the game engine and wires the app's helpers to it. onCreate first lets the engine set up,
 * then hands this activity to the utility, Firebase, Adjust and bridge singletons. A push tap that
 * arrives while the app runs reaches Firebase through onNewIntent. The Google sign-in screen's
 * result comes back in onActivityResult, where its id token is sent to the script as a googleLogin
 * event.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.CocosActivity;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The launcher activity, in which the engine draws the game. It runs the sign-in callbacks on the
 * UI thread, since FirebaseSDK.googleLogin uses its context as their Executor.
 */
public class AppActivity extends CocosActivity implements Executor {
    /**
     * Jsb passes this code to FirebaseSDK.googleLogin, and onActivityResult filters on it, so
     * results that carry any other code are ignored here.
     */
    public static final int REQ_GOOGLE_LOGIN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyUtils.getInstance().init(this);
        FirebaseSDK.getInstance().init(this);
        MyAdjust.getInstance().init(this);
        Jsb.getInstance().init(this);
    }

    @Override
    public void execute(Runnable command) {
        runOnUiThread(command);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FirebaseSDK.getInstance().initFirebaseMsgFrom(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_GOOGLE_LOGIN) {
            return;
        }
        try {
            // Throws, and is caught below, when the intent carries no credential; in that case
            // nothing is sent to the script and only a debug line is logged.
            SignInCredential credential = Identity.getSignInClient(this).getSignInCredentialFromIntent(data);
            JSONObject json = new JSONObject();
            json.put("idToken", credential.getGoogleIdToken());
            Jsb.getInstance().nativeToTs("googleLogin", json);
        } catch (Exception e) {
            Log.d("googleLogin", "no credential: " + e);
        }
    }
}
