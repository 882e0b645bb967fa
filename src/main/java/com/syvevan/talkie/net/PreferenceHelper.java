/*
 * Wraps one private SharedPreferences file named "talkie" behind a static instance. It offers
 * string, int and boolean getters and setters, and each setter writes one key.
 */
package com.syvevan.talkie.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's SharedPreferences. init must run first (TalkieApplication.onCreate).
 * Missing values read as null, 0 and false.
 */
public class PreferenceHelper {

    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("talkie", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Each call replaces the instance, and getInstance returns null until the first call.
        instance = new PreferenceHelper(context);
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // a put already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
