/*
 * Static typed get and put helpers over a single private SharedPreferences file named by
 * PREFS_NAME. Each call fetches the preferences from the given context. Puts use apply, which
 * updates the in-memory value at once and writes to disk in the background. The private
 * constructor blocks instances.
 */
package com.melvelor.nightmodebest.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {

    /**
     * Every key lives in this one file. Changing the name makes every earlier value read as
     * missing, so getters return their defaults.
     */
    private static final String PREFS_NAME = "EkikVideoZoomCamera";

    private UserDefaults() {
    }

    public static void putString(Context context, String strKey, String strValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null value is skipped, so the previous value under the key stays. removeKey is the way
        // to clear a key. apply still runs on the empty edit.
        if (strValue != null)
            editor.putString(strKey, strValue);
        editor.apply();
    }

    public static void removeKey(Context context, String strKey) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removing a key that does not exist changes nothing.
        editor.remove(strKey);
        editor.apply();
    }

    public static String getString(Context context, String strKey, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is missing. If the key holds a value of another type,
        // SharedPreferences throws ClassCastException.
        return settings.getString(strKey, defaultValue);
    }

    public static void putBoolean(Context context, String strKey, boolean boolValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(strKey, boolValue);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String strKey, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(strKey, defaultValue);
    }

    public static void putInt(Context context, String strKey, int iValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // CameraLoader stores exposures and the camera id through this method.
        editor.putInt(strKey, iValue);
        editor.apply();
    }

    public static int getInt(Context context, String strKey, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key written with putLong or putFloat cannot be read here without a ClassCastException,
        // so each key has to be read with the type it was written with.
        return settings.getInt(strKey, defaultValue);
    }

    public static void putLong(Context context, String strKey, long longValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Longs are a separate type in SharedPreferences from ints.
        editor.putLong(strKey, longValue);
        editor.apply();
    }

    public static long getLong(Context context, String strKey, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(strKey, defaultValue);
    }


    public static void putFloat(Context context, String strKey, float floatValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Floats are stored as float, not double, so precision is limited.
        editor.putFloat(strKey, floatValue);
        editor.apply();
    }

    public static float getFloat(Context context, String strKey, float defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getFloat(strKey, defaultValue);
    }
}
