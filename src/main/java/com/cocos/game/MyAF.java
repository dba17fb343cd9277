/*
 * Receives AppsFlyer attribution from both the install-conversion and the app-open callbacks. It
 * keeps a campaign or ad group only when its length fits, stores it in MyApplication's static
 * fields, then asks NaticeInfoUtils to forward attribution. Failures are only logged.
 */
package com.cocos.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;
import java.util.Objects;

public class MyAF implements AppsFlyerConversionListener {
    private static MyAF instance;

    public static MyAF getInstance() {
        if (instance == null) {
            instance = new MyAF();
        }
        return instance;
    }

    public void createAF(Context context) {
        AppsFlyerLib.getInstance().init("", this, context);
        AppsFlyerLib.getInstance().start(context);
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> data) {
        // Objects.toString(x, null) turns a missing key into null, which isEmpty then rejects; a
        // value that is not a String is converted with toString.
        setAttribution(Objects.toString(data.get("campaign"), null), Objects.toString(data.get("adgroup"), null));
    }

    @Override
    public void onConversionDataFail(String error) {
        Log.d("MyAF", "onConversionDataFail " + error);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> data) {
        setAttribution(data.get("campaign"), data.get("adgroup"));
    }

    @Override
    public void onAttributionFailure(String error) {
        Log.d("MyAF", "onAttributionFailure " + error);
    }

    /** MyApplication's rules: a campaign of exactly 19 characters, an ad group of 6 to 8. */
    private void setAttribution(String campaign, String adGroup) {
        // For example, "1234567890123456789" (19 characters) replaces uChannel, while an
        // 18-character campaign leaves the old value in place; values are never cleared here.
        if (!TextUtils.isEmpty(campaign) && campaign.length() == 19) {
            MyApplication.uChannel = campaign;
        }
        // "abcdef" (6 characters) and "abcdefgh" (8 characters) are kept, while "abcde" and
        // "abcdefghi" are rejected.
        if (!TextUtils.isEmpty(adGroup) && adGroup.length() >= 6 && adGroup.length() <= 8) {
            MyApplication.uInvite = adGroup;
        }
        // This runs even when neither value was kept, so the values already stored are forwarded
        // again; before jsbInit nothing is sent.
        NaticeInfoUtils.getInstance().dealAdjustAttributtion();
    }
}
