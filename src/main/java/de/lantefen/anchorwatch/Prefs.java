/*
 * Static helpers over the app's default SharedPreferences, reached through App.getContext(). Each
 * method comes as a pair: one takes a string resource id that is resolved to the key text, the
 * other takes the key directly. Writes go through apply(), so they are visible in memory at once
 * and saved to disk in the background. Reading a key with a getter of another type than the stored
 * one makes SharedPreferences throw ClassCastException.
 */
package de.lantefen.anchorwatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Prefs {

    /**
     * Any int key is taken as a resource id, so put(R.string.x, value) stores under the resource's
     * text, not under the number.
     */
    public static void put(int key, Object value){
        put(App.getContext().getString(key), value);
    }

    @SuppressLint("CommitPrefEdits")
    public static void put(String key, Object value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // The setter is chosen by the value's runtime type. For example, 5 boxes to Integer and
        // uses putInt, and 5L uses putLong. A Double such as 5.0 or a null value matches no
        // branch, so only the log line runs and any stored value stays.
        if (value instanceof String)
            prefs.edit().putString(key, (String) value).apply();
        else if (value instanceof Integer)
            prefs.edit().putInt(key, (Integer) value).apply();
        else if (value instanceof Boolean)
            prefs.edit().putBoolean(key, (Boolean) value).apply();
        else if (value instanceof Float)
            prefs.edit().putFloat(key, (Float) value).apply();
        else if (value instanceof Long)
            prefs.edit().putLong(key, (Long) value).apply();
        else
            Log.e("XXX", "UNKNOWN TYPE OF VALUE");

    }


    /**
     * The resource id is resolved to its key text with the same context that opens the
     * preferences.
     */
    public static String getString(int key, String defaultValue) {
        Context context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return prefs.getString(key, defaultValue);
    }

    public static int getInt(int key, int defaultValue) {
        Context context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(key), defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return prefs.getInt(key, defaultValue);
    }

    public static boolean getBoolean(int key, boolean defaultValue) {
        Context context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return prefs.getBoolean(key, defaultValue);
    }


    public static float getFloat(int key, float defaultValue) {
        Context context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(context.getString(key), defaultValue);
    }

    public static long getLong(int key, long defaultValue) {
        Context context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(key), defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return prefs.getLong(key, defaultValue);
    }

    @SuppressLint("CommitPrefEdits")
    public static void remove(int key){
        Context context = App.getContext();
        // Removing a key that is not present changes nothing; later reads return the caller's
        // default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(key)).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public static void remove(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        prefs.edit().remove(key).apply();
    }

}
