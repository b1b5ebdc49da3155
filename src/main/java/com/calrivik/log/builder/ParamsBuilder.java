/*
 * Chains puts into one JSONObject, which toJSONObject returns itself; a put org.json rejects, such
 * as a NaN number, is printed and skipped.
 */
package com.calrivik.log.builder;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsBuilder {
    private final JSONObject params = new JSONObject();

    public ParamsBuilder append(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject toJSONObject() {
        return params;
    }
}
