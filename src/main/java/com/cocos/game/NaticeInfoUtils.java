/*
 * Gathers app and device information and attribution values and forwards them to the script layer
 * through Jsb.nativeToTs. The attribution methods do nothing until jsbInit is true. Adjust
 * attribution comes from the static fields in MyApplication, and web attribution comes from a JSON
 * string on the clipboard. Both are sent under the same event name.
 */
package com.cocos.game;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NaticeInfoUtils {
    private static NaticeInfoUtils instance;
    /**
     * Gate for the attribution senders; while false they return right after logging, so values
     * that arrive earlier are sent only if one of them is called again later.
     */
    public boolean jsbInit = false;

    public static NaticeInfoUtils getInstance() {
        if (instance == null) {
            instance = new NaticeInfoUtils();
        }
        return instance;
    }

    /**
     * Produces one comma-separated line of 16 fields. The first is the literal "a2", and the ninth
     * is always empty because of the extra comma after abbreviation.
     */
    public String androidDeviceInfoForFb() {
        AppUtils.AppInfo appInfo = AppUtils.getAppInfo();
        StringBuffer buffer = new StringBuffer("a2,");
        buffer.append(appInfo.getPackageName() + ",");
        buffer.append(appInfo.getVersionName() + ",");
        buffer.append(appInfo.getVersionCode() + ",");
        buffer.append(appInfo.osInfo + ",");
        buffer.append(appInfo.deviceInfo + ",");
        buffer.append(appInfo.localeString + ",");
        buffer.append(appInfo.abbreviation + ",");
        buffer.append(",");
        buffer.append(appInfo.screenWidth + ",");
        buffer.append(appInfo.screenHeight + ",");
        buffer.append(appInfo.density + ",");
        buffer.append(appInfo.numberOfCores + ",");
        buffer.append(appInfo.externalTotalSize + ",");
        buffer.append(appInfo.externalAvailableSize + ",");
        buffer.append(appInfo.zoneId);
        return buffer.toString();
    }
    public void dealAdjustAttributtion() {
        Log.d("dealAdjustAttributtion", "jsbInit=" + jsbInit);
        if(!jsbInit){
            return;
        }

        try {
            // Both keys are always sent once either one is set, so the other may go out as an
            // empty string.
            if ((!TextUtils.isEmpty(MyApplication.uChannel)) || (!TextUtils.isEmpty(MyApplication.uInvite))) {
                Log.d("w_www", "dealAdjustAttributtion uChannel=" + MyApplication.uChannel + " uInvite=" + MyApplication.uInvite);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("u_channel", MyApplication.uChannel);
                jsonObject.put("u_invite", MyApplication.uInvite);
                Jsb.getInstance().nativeToTs("onAppOpenAttributionAF", jsonObject);
            }
        } catch (Exception e) {

        }
    }

    public void dealWebAttributtion() {
        Log.d("w_www", "jsbInit=" + jsbInit);
        if(!jsbInit){
            return;
        }

        try {
            String cliStr = ClipUtils.getContentFromClipBoard(MyApplication.app);
            if (!TextUtils.isEmpty(cliStr)) {
                Log.d("w_www", "dealWebAttributtion=" + cliStr);
                // Clipboard text that is not a JSON object throws here and is dropped silently by
                // the empty catch.
                JSONObject jsonObject = new JSONObject(cliStr);

                // optString returns an empty string for missing keys, so absent fields simply
                // count as unset.
                String u_channel = jsonObject.optString("u_channel");
                String u_invite = jsonObject.optString("u_invite");
                String u_redeem = jsonObject.optString("u_redeem");
                String u_metaPixelId = jsonObject.optString("u_metaPixelId");
                if ((!TextUtils.isEmpty(u_channel))
                        || (!TextUtils.isEmpty(u_invite))
                        || (!TextUtils.isEmpty(u_redeem))
                        || (!TextUtils.isEmpty(u_metaPixelId))
                ) {
                    // The whole parsed object is forwarded, including any keys beyond the four
                    // that were checked.
                    Jsb.getInstance().nativeToTs("onAppOpenAttributionAF", jsonObject);
                }
            }
        }catch (Exception e) {

        }
    }

    public void initChannelIdAndReferCode() {
        String channelId = BuildConfig.CHANNEL_ID;
        // Null build values are sent as empty strings, so the script layer always receives both
        // keys.
        if (channelId == null) {
            channelId = "";
        }
        String referCode = BuildConfig.REFERRAL_CODE;
        if (referCode == null) {
            referCode = "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channelId", channelId);
            jsonObject.put("referralCode", referCode);
            jsonObject.put("batchNo", "A250416032533");
            jsonObject.put("NativeDeviceInformation", androidDeviceInfoForFb());
            Log.v("INIT_NATICE_INFO", jsonObject.toString());
            Jsb.getInstance().nativeToTs("initNaticeInfo", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("channelId:", "channelId=" + BuildConfig.CHANNEL_ID);
    }

    public void initDeviceId() {
        // Relies on MyUtils having been initialised with a Context; otherwise the Android id part
        // is empty.
        String deviceId = MyUtils.getInstance().getDeviceId();
        JSONObject deviceIdJson = new JSONObject();
        try {
            deviceIdJson.put("deviceId", deviceId);
            Jsb.getInstance().nativeToTs("deviceId", deviceIdJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("deviceId:", "deviceId=" + deviceId);
    }
}
