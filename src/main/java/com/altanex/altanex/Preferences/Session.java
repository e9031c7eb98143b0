/*
 * Wraps the "altanex" preferences file with typed getters and setters for two boolean keys; each
 * setter commits at once through the one editor made in the constructor.
 */
package com.altanex.altanex.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds login state and a first-time flag in the "altanex" preferences file.
 */
public class Session
{
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;
    private static final String PREF_NAME = "altanex";

    public Session(Context context)
    {
        this.context = context;
        prefs=context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        editor=prefs.edit();
    }

    public void setLoggedIn(boolean loggedIn)
    {
        editor.putBoolean("loggedIn", loggedIn);
        editor.commit();
    }

    public boolean getLoggedIn()
    {
        // Defaults to false, so a fresh install counts as logged out until setLoggedIn(true) is
        // stored.
        return prefs.getBoolean("loggedIn",false);
    }

    public void setIsFirstTime(boolean firstTime)
    {
        editor.putBoolean("firstTime", firstTime);
        editor.commit();
    }

    public boolean getIsFirstTime()
    {
        // Defaults to true until setIsFirstTime(false) has been stored.
        return prefs.getBoolean("firstTime", true);
    }
}
