/*
 * Stores the auto-sync on/off choice as a string in a private preferences file. The menu flips it
 * through syncPref, and AutoSyncService reads it through syncSet before each run.
 */
package com.altanex.altanex.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the auto-sync choice in its own "auto-sync" preferences file.
 */
public class Utils {

    private static final String PREF_NAME = "auto-sync";
    private static final String SYNC_KEY = "syncStatus";

    /**
     * Stores the given value, or turns the choice off when it already holds that value, so each
     * call from the menu flips auto-sync.
     */
    public static void syncPref(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // For example, if "true" is stored and value is "true", the result is "false". If "false"
        // is stored, or nothing is, and value is "true", the result is "true".
        String next = value.equals(prefs.getString(SYNC_KEY, "false")) ? "false" : value;
        // commit writes synchronously, so a syncSet that follows sees the new value.
        prefs.edit().putString(SYNC_KEY, next).commit();
    }

    /**
     * True when the stored choice equals the given value; nothing stored counts as "false".
     */
    public static boolean syncSet(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return value.equals(prefs.getString(SYNC_KEY, "false"));
    }
}
