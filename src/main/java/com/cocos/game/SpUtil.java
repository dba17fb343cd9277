/*
 * Wraps one private SharedPreferences file named "config" in an eagerly created singleton. init
 * must run before setString or getString, otherwise sp is still null. Writes use commit, which
 * writes synchronously and ignores the returned success flag.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private SharedPreferences sp;

    private static SpUtil instance = new SpUtil();

    private SpUtil() {}

    public static SpUtil getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        // Missing keys read as an empty string rather than null.
        return sp.getString(key, "");
    }
}
