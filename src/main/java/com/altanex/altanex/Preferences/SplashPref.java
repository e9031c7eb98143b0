/*
 * Keeps one boolean in the "splash" preferences file that tells whether the splash has yet to be
 * marked as shown. It reads true until setFirstTimeSplash(false) is committed, and every write
 * goes through the editor made in the constructor.
 */
package com.altanex.altanex.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SplashPref
{
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "splash";

    // All Shared Preferences Keys
    private static final String IS_FIRST_TIME_SPLASH = "IsFirstTimeSplash";

    // Constructor
    public SplashPref(Context context)
    {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setFirstTimeSplash(boolean isFirstTime)
    {
        editor.putBoolean(IS_FIRST_TIME_SPLASH, isFirstTime);
        // commit blocks until the value is written, so a read right afterwards sees the new value.
        editor.commit();
    }

    public boolean isFirstTimeSplash()
    {
        return pref.getBoolean(IS_FIRST_TIME_SPLASH, true);
    }
}
