/*
 * Application entry point that prepares shared preferences, optionally starts the Adjust SDK and
 * then calls MyAF. Inside the guarded block, a deep link listener and an attribution listener both
 * fill the static uChannel and uInvite fields. After each update they ask NaticeInfoUtils to
 * forward the values to the script layer. Activity lifecycle callbacks forward pause and resume to
 * Adjust.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public class MyApplication extends Application {

    public static Application app;
    /**
     * Written from Adjust callbacks only when a campaign value is exactly 19 characters long;
     * otherwise the earlier value stays.
     */
    public static String uChannel="";
    /**
     * Written from Adjust callbacks only when an ad group value is 6 to 8 characters long, for
     * example "AB1234" but not "AB123".
     */
    public static String uInvite="";

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        // Preferences are set up before anything else, so later users such as the token handler in
        // the messaging service find them ready.
        SpUtil.getInstance().init(this);
        if(!TextUtils.isEmpty("")){

            AdjustConfig config = new AdjustConfig(this, "", AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setLogLevel(LogLevel.SUPRESS);

            config.setOnDeeplinkResponseListener(deeplink -> {
                Log.d("example", "Deep link URL:" + deeplink);
                String campaign = deeplink.getQueryParameter("campaign");
                if (!TextUtils.isEmpty(campaign) && campaign.length() == 19) {
                    uChannel = campaign;
                }

                // The adj_campaign fallback is read only when campaign is absent or empty. A
                // campaign of the wrong length, such as 10 characters, is ignored without trying
                // the fallback.
                if (TextUtils.isEmpty(campaign)) {
                    campaign = deeplink.getQueryParameter("adj_campaign");
                    if (!TextUtils.isEmpty(campaign) && campaign.length() == 19) {
                        uChannel = campaign;
                    }
                }

                String adGroup = deeplink.getQueryParameter("adgroup");
                if (!TextUtils.isEmpty(adGroup) && adGroup.length() >= 6 && adGroup.length() <= 8) {
                    uInvite = adGroup;
                }

                // As with campaign, adj_adgroup is consulted only when adgroup is missing or
                // empty, not when it has an invalid length.
                if (TextUtils.isEmpty(adGroup)) {
                    adGroup = deeplink.getQueryParameter("adj_adgroup");
                    if (!TextUtils.isEmpty(adGroup) && adGroup.length() >= 6 && adGroup.length() <= 8) {
                        uInvite = adGroup;
                    }
                }
                NaticeInfoUtils.getInstance().dealAdjustAttributtion();
                // Returning true tells the Adjust SDK to go on and open the received deferred deep
                // link.
                return true;
            });

            // Attribution updates use the same length rules as deep links. An invalid or empty
            // value leaves the previous static value in place.
            config.setOnAttributionChangedListener(attribution -> {
                String adGroup = attribution.adgroup;
                if (!TextUtils.isEmpty(adGroup) && adGroup.length() >= 6 && adGroup.length() <= 8) {
                    uInvite = adGroup;
                }

                String campaign = attribution.campaign;
                if (!TextUtils.isEmpty(campaign) && campaign.length() == 19) {
                    uChannel = campaign;
                }

                NaticeInfoUtils.getInstance().dealAdjustAttributtion();
            });

            Adjust.onCreate(config);
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }

        // This call sits outside the guarded block, so it runs whether or not Adjust was
        // configured.
        MyAF.getInstance().createAF(this);
    }


    /**
     * Only pause and resume do work; the other lifecycle events are required by the interface and
     * are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull final Activity activity, final Bundle bundle) {}

        @Override
        public void onActivityDestroyed(@NonNull final Activity activity) {}

        // 在应用程序进入后台时调用 暂停AdJust计时器。
        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        // 在应用程序返回前台时调用  AdJust追踪会话。
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle bundle) {}

        @Override
        public void onActivityStarted(@NonNull final Activity activity) {}

        @Override
        public void onActivityStopped(@NonNull final Activity activity) {}
    }




}
