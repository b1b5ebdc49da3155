/*
 * Builder fills three JSON parts, and genarateSendJson joins them into a copy of the base-field
 * object with lib and properties nested under those keys. The base is copied through its text, so
 * changing the result never touches it. Lib and properties go in as the same objects, not copies.
 */
package com.calrivik.log.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event's parts; the JSON to send is built from them when it is asked for.
 */
public class GAJsonFromatManager {
    private JSONObject gaBaseFieldModle;
    private JSONObject gaLibModel;
    private JSONObject gaPropertiesModel;

    public JSONObject getGaBaseFieldModle() {
        return gaBaseFieldModle;
    }

    public JSONObject getGaPropertiesModel() {
        return gaPropertiesModel;
    }

    public JSONObject genarateSendJson() {
        JSONObject sendJson = new JSONObject();
        try {
            sendJson = new JSONObject(gaBaseFieldModle.toString());
            sendJson.put("lib", gaLibModel);
            // org.json's put with a null value removes the key, so an unset part leaves no such
            // key.
            sendJson.put("properties", gaPropertiesModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendJson;
    }

    /**
     * Every with-call sets a field of the one manager that build returns, so calls made after
     * build change that manager too.
     */
    public static class Builder {
        private final GAJsonFromatManager manager = new GAJsonFromatManager();

        public Builder withBaseFieldJson(JSONObject baseFieldJson) {
            manager.gaBaseFieldModle = baseFieldJson;
            return this;
        }

        public Builder withLibJson(JSONObject libJson) {
            manager.gaLibModel = libJson;
            return this;
        }

        public Builder withPropertiesJson(JSONObject propertiesJson) {
            manager.gaPropertiesModel = propertiesJson;
            return this;
        }

        public GAJsonFromatManager build() {
            return manager;
        }
    }
}
