/*
 * Static wrapper over one private preferences file shared by the whole app; init must run before
 * setString or getString, which use the field it sets.
 */
package com.mivenia.xspeed.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存储封装类
 */

public class SharedPreferencesUtils {
    private static SharedPreferences sharedPreferences;

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences("shipvpn", Context.MODE_PRIVATE);
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply makes the value visible in memory at once but may write it to disk later.
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

}
