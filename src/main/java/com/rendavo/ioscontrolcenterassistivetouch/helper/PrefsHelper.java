/*
 * Gives static, typed access to one SharedPreferences file that PrefsLoader opens in the
 * background. init must run before put or get, because both block on the future it stores; later
 * init calls keep the first future. Only String, Integer, Float, Boolean and Long values are
 * written or read.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PrefsHelper {
    private static Future<SharedPreferences> prefsFuture;
    private static final PrefsLoader loader = new PrefsLoader();

    public static void init(Context context) {
        if (prefsFuture == null) {
            prefsFuture = loader.load(context, "com.sampledev.controlcenterios.ReferralInfo",
                    null);
        }
    }

    /**
     * Blocks until the file is loaded. A null value returns without writing, and a value of any
     * other type applies an empty edit. An interruption or a failed load drops the write silently.
     */
    public static void put(String key, Object value) {
        try {
            SharedPreferences.Editor editor = prefsFuture.get().edit();
            if (value == null)
                return;
            if (value instanceof String)
                editor.putString(key, (String) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float) value);
            else if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Long)
                editor.putLong(key, (Long) value);
            editor.apply();
        } catch (InterruptedException | ExecutionException e) {

        }

    }

    /**
     * The type of defValue picks the getter: get("count", 0) calls getInt and returns an Integer.
     * A null or unsupported default, or a failed load, returns null.
     */
    public static Object get(String key, Object defValue) {
        try {
            SharedPreferences prefs = prefsFuture.get();
            if (defValue instanceof String)
                return prefs.getString(key, (String) defValue);
            else if (defValue instanceof Integer)
                return prefs.getInt(key, (Integer) defValue);
            else if (defValue instanceof Float)
                return prefs.getFloat(key, (Float) defValue);
            else if (defValue instanceof Boolean)
                return prefs.getBoolean(key, (Boolean) defValue);
            else if (defValue instanceof Long)
                return prefs.getLong(key, (Long) defValue);
        } catch (InterruptedException | ExecutionException e) {

        }
        return null;
    }

}
