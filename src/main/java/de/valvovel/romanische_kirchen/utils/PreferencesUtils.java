/*
 * Stores and reads one integer, the version code, in a private shared-preferences file whose name
 * equals its key. The reader returns VERSION_CODE_DEF_VALUE (-1) when nothing has been stored yet.
 */
package de.valvovel.romanische_kirchen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class to manage app preferences.
 */
public class PreferencesUtils {

    private static final String VERSION_CODE_KEY = "VERSION_CODE";

    public static final int VERSION_CODE_DEF_VALUE = -1;

    public static void setVersionCode(Context context, int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                VERSION_CODE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(VERSION_CODE_KEY, value);
        // apply() writes to disk in the background, but a getVersionCode call in the same process
        // sees the new value at once.
        editor.apply();
    }

    public static int getVersionCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                VERSION_CODE_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(VERSION_CODE_KEY, VERSION_CODE_DEF_VALUE);
    }
}
