/*
 * put stores every value as text through String.valueOf, so null becomes "null" and a number put
 * in comes back from get as a String. The cast in get is unchecked, so a wrong type fails only
 * where the caller uses the value.
 */
package com.calrivik.log.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept in SharedPreferences.
 */
public class SPUtils<T> {
    private static final String SP_NAME = "gasdk";
    private final SharedPreferences sp;

    public SPUtils(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public T get(String key, T defValue) {
        Object value = sp.getAll().get(key);
        return value == null ? defValue : (T) value;
    }

    public void put(String key, T value) {
        sp.edit().putString(key, String.valueOf(value)).apply();
    }
}
