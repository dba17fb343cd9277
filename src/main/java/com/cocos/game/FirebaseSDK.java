/*
 * Connects the game to Firebase services and hands their results to the script side through
 * Jsb.nativeToTs. init stores the context, gets FirebaseAuth and builds a One Tap Google sign-in
 * request, which googleLogin later launches. initFirebaseMsgFrom turns the extras of a launch
 * intent into an onDeepLinking payload. initFirebaseToken sends the messaging token, taking it
 * from SpUtil when cached and otherwise fetching and caching it. A single shared instance holds
 * the context and sign-in client, so init must run before googleLogin.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gp.sa777.R;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class FirebaseSDK {
    private static FirebaseSDK instance = null;
    private FirebaseAuth mAuth;
    private Context mContext;
    private boolean showOneTapUI = true;
    private SignInClient oneTapClient;

    private BeginSignInRequest signInRequest;

    private static final int REQ_ONE_TAP = 2;  // Can be any integer unique to the Activity
    private static final int SIGN_LOGIN = 901;  // Can be any integer unique to the Activity

    /**
     * Lazily creates the single shared instance; oneTapClient and signInRequest stay null until
     * init runs on it.
     */
    static FirebaseSDK getInstance() {
        if (instance == null) {
            instance = new FirebaseSDK();
        }
        return instance;
    }

    public void googleLogin(Activity activity, int requestCode) {
        // Starts One Tap with the request built in init; on success the pending intent's sender is
        // launched, so the chosen account comes back to the activity's onActivityResult under
        // requestCode.
        Task<BeginSignInResult> beginSignInResultTask = oneTapClient.beginSignIn(signInRequest);
        // Both listeners run on mContext cast to Executor, so init must have been given a Context
        // that implements Executor, or this cast throws ClassCastException.
        beginSignInResultTask.addOnSuccessListener((Executor) mContext, new OnSuccessListener <BeginSignInResult> () {
            @Override
            public void onSuccess(BeginSignInResult result) {
                try {
                    Log.d("googleLogin", "googleLogin suc");
                    activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                            requestCode, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.d("googleLogin", "googleLogin SendIntentException " + e);
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener((Executor) mContext, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure is only logged; the caller gets no other signal.
                Log.d("googleLogin", e.getLocalizedMessage());
            }
        });
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        mContext = context;
        mAuth = FirebaseAuth.getInstance();

        oneTapClient = Identity.getSignInClient(mContext);
        Log.v("FirebaseSDK:", "init");
        // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
        // accounts that signed in to this app before.
        signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(context.getString(R.string.default_web_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();
    }

    public void initFirebaseMsgFrom(Intent intent){
        Bundle data = intent.getExtras();
        // Without extras only a log is written, and nothing is sent to the script side.
        if(data==null){
            Log.d("w_wwww","data is null hrefType="+intent.getStringExtra("hrefType"));
        }else{
            try {
                String hrefType =data.getString("hrefType");
                String hrefUrl =data.getString("hrefUrl");
                String hrefRefer =data.getString("hrefRefer");
                String hrefId =data.getString("hrefId");
                String extend =data.getString("extend");

                Log.d("w_wwww","hrefType="+hrefType+"  hrefUrl="+hrefUrl+"  hrefRefer="+hrefRefer+"  hrefId="+hrefId);
                // JSONObject.put with a null value removes the key, so a field missing from the
                // extras is simply absent from the payload.
                JSONObject json = new JSONObject();
                json.put("hrefType",hrefType);
                json.put("hrefUrl",hrefUrl);
                json.put("hrefRefer",hrefRefer);
                json.put("hrefId",hrefId);
                // extend must be a JSON object string with a code field, e.g. {"code":"A1"} copies
                // A1 to the clipboard and adds u_redeem "A1"; a parse failure is caught here, so
                // the deep link is still sent without u_redeem.
                if (!TextUtils.isEmpty(extend)) {
                    try {
                        JSONObject jsonext = new JSONObject(extend);
                        String code = jsonext.getString("code");
                        MyUtils.getInstance().copyTextToClipboard(code);
                        json.put("u_redeem", code);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                Log.d("w_www","json"+json);
                Jsb.getInstance().nativeToTs("onDeepLinking", json);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void initFirebaseToken(){
        // A cached token is sent at once. Only when none is stored is a token fetched, stored and
        // sent, so both paths deliver the same SET_FireBase_INFO payload.
        String token = SpUtil.getInstance().getString("FirebaseToken");
        Log.d("FirebaseMessaging","FirebaseMessaging token from sp="+token);
        if(!TextUtils.isEmpty(token)){
            try {
                JSONObject json = new JSONObject();
                json.put("firebaseToken",token);
                json.put("category","FireBase");
                json.put("projectId","your-firebase-project-id");
                Jsb.getInstance().nativeToTs("SET_FireBase_INFO",json);
            }catch (Exception e){}

        }else{
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On failure nothing is cached or sent, so the next call fetches
                            // again.
                            if (!task.isSuccessful()) {
                                Log.d("FirebaseMessaging","FirebaseMessaging exception="+task.getException());
                                return;
                            }
                            try {
                                SpUtil.getInstance().setString("FirebaseToken",task.getResult());
                                // Get new FCM registration token
                                Log.d("FirebaseMessaging","FirebaseMessaging token="+task.getResult());
                                JSONObject json = new JSONObject();
                                json.put("firebaseToken",task.getResult());
                                json.put("category","FireBase");
                                json.put("projectId","your-firebase-project-id");
                                Jsb.getInstance().nativeToTs("SET_FireBase_INFO", json);
                            }catch (Exception e){}                        }
                    });
        }
    }
}
