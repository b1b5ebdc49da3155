/*
 * Shallow merge: source {a:2} into dest {a:1, b:1} gives dest {a:2, b:1}, and nested objects are
 * shared, not copied.
 */
package com.calrivik.log.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Utils {
    /**
     * Copies every key of source into dest, replacing the keys that dest already has.
     */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dest.put(key, source.get(key));
        }
    }
}
