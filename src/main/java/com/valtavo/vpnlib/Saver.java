package com.valtavo.vpnlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small string values in the app's SharedPreferences, so that what one component writes
 * another can read later.
 */
public class Saver {

    private static final String PREFS_NAME = "vpnlib";

    public static void write(Context context, String key, String value)
    {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String readString(Context context, String key, String defaultValue)
    {
        return prefs(context).getString(key, defaultValue);
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

}
