/*
 * Gathers a fresh snapshot of app and device facts on every getAppInfo call. The field
 * initializers read the OS build, locale, CPU count, storage and time zone. The constructor then
 * reads the package version and display metrics from MyApplication.app, so that field must be set
 * before getAppInfo is called.
 */
package com.cocos.game;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /** The app's and the device's information, read from MyApplication.app. */
    public static AppInfo getAppInfo() {
        return new AppInfo();
    }

    /** Fields of NaticeInfoUtils.androidDeviceInfoForFb; no value holds a comma. */
    public static class AppInfo {
        private String packageName;
        private String versionName = "";
        private long versionCode;
        public String osInfo = "Android " + Build.VERSION.RELEASE;
        /**
         * A comma is replaced by a space; for example, a model "X, 2" becomes "X  2" and does not
         * split into an extra field when the values are joined with commas.
         */
        public String deviceInfo = (Build.MANUFACTURER + " " + Build.MODEL).replace(",", " ");
        public String localeString = Locale.getDefault().toString();
        public String abbreviation = Locale.getDefault().getCountry();
        public int screenWidth;
        public int screenHeight;
        public float density;
        public int numberOfCores = Runtime.getRuntime().availableProcessors();
        /**
         * Both storage sizes pass through StorageUtils.formatSize, which yields an int in whatever
         * unit that helper uses; the tests compare against the same call.
         */
        public int externalTotalSize = StorageUtils.formatSize(StorageUtils.getExternalTotalSize());
        public int externalAvailableSize = StorageUtils.formatSize(StorageUtils.getExternalAvailableSize());
        public String zoneId = TimeZone.getDefault().getID();

        AppInfo() {
            packageName = MyApplication.app.getPackageName();
            try {
                PackageInfo info = MyApplication.app.getPackageManager().getPackageInfo(packageName, 0);
                versionName = info.versionName;
                versionCode = info.getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            DisplayMetrics metrics = MyApplication.app.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            density = metrics.density;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getVersionName() {
            return versionName;
        }

        public long getVersionCode() {
            return versionCode;
        }
    }
}
