/*
 * Builds a stable hashed device id and copies text to the clipboard. init must store a Context
 * before getDeviceId or copyTextToClipboard is called. getDeviceId joins the Android id, the
 * hardware serial and a UUID built from Build fields, MD5-hashes the result into lowercase hex,
 * and caches that hash in a static field for later calls.
 */
package com.cocos.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class MyUtils {

    private static MyUtils instance;
    private Context app = null;
    public static MyUtils getInstance() {
        if (instance == null) {
            instance = new MyUtils();
        }
        return instance;
    }

    public void init(Context ctx){
        this.app=ctx;

    }
    /**
     * A null context or any lookup failure is caught and turned into an empty string, which
     * getDeviceId then skips.
     */
    private static String getAndroidId(Context ctx){
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Returns null below Android 8.0, and also when Build.getSerial throws, for example with a
     * SecurityException when the app lacks the required permission.
     */
    private static String getSerial(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static cache, so the first non-empty hash is reused for the rest of the process.
     */
    private static String deviceId;
    public String getDeviceId(){
        if(!TextUtils.isEmpty(deviceId)){
            return deviceId;
        }

        StringBuilder builder = new StringBuilder();

        String androidId = getAndroidId(app);
        String serial = getSerial();

        // Dashes are removed before joining. For example, android id "abc", no serial and UUID
        // "12-34" give "abc|1234", which is hashed into 32 hex characters.
        String deviceUUID = getDeviceUUID().replace("-", "");
        if (androidId != null && androidId.length() > 0) {
            builder.append(androidId);
            builder.append("|");
        }
        if (serial != null && serial.length() > 0) {
            builder.append(serial);
            builder.append("|");
        }
        if (deviceUUID != null && deviceUUID.length() > 0) {
            builder.append(deviceUUID);
        }
        if (builder.length() > 0) {
            try {
                String md5 = md5(builder.toString());
                if(md5!=null && md5.length()>0){
                    deviceId=md5;
                    Log.d("getDeviceId:", "deviceId="+deviceId+"  "+deviceId.length());
                    return md5;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // This path is reached only when the builder is empty or hashing gave nothing. md5 returns
        // an empty string for empty input, and that value is not cached.
        return md5(builder.toString());
    }
    public static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // Masking with 255 turns the signed byte into 0 to 255, and the zero padding keeps
                // two digits per byte. For example, byte 0x0a becomes "0a" rather than "a".
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                builder.append(hexString);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("md5:", String.valueOf(e));
            // Without an MD5 provider, a fixed string of the same 32-character length is returned
            // instead.
            return "aabbccaabbccaabbccaabbccaabbccab";
        }
    }

    private static String getDeviceUUID() {
        String str =
                "100001" +
                        Build.BOARD +
                        Build.BRAND +
                        Build.DEVICE +
                        Build.HARDWARE +
                        Build.ID +
                        Build.MODEL +
                        Build.PRODUCT +
                        Build.SERIAL;

        // Each 32-bit hashCode is widened to a long, so the UUID depends only on the two hashes
        // and repeats for any devices whose concatenated fields hash alike.
        return new UUID(str.hashCode(), Build.SERIAL.hashCode()).toString();
    }


    private static String getIMEI(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return  tm.getDeviceId(); //获取IMEI号
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void copyTextToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        // After copying, the script layer is notified with a null payload.
        Jsb.getInstance().nativeToTs("NativeCopy", null);
    }

}
