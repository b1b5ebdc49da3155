/*
 * Holds the ids and collector address given at start plus a properties object, which is the only
 * part that can be replaced later. getPropertiesJson returns that object itself, not a copy. The
 * tests expect its keys in each event, prefixed proj_ in track events and unchanged in profile
 * events.
 */
package com.calrivik.log.builder;

import org.json.JSONObject;

public class GAConfiguration {
    private final String gameId;
    private final String projectId;
    private final String clientId;
    private final BaseUrl baseUrl;
    private JSONObject propertiesJson = new JSONObject();

    public GAConfiguration(String gameId, String projectId, String clientId, String baseUrl) {
        this.gameId = gameId;
        this.projectId = projectId;
        this.clientId = clientId;
        this.baseUrl = new BaseUrl(baseUrl);
    }

    public String getGameId() {
        return gameId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getClientId() {
        return clientId;
    }

    public BaseUrl getBaseUrl() {
        return baseUrl;
    }

    public JSONObject getPropertiesJson() {
        return propertiesJson;
    }

    public void setPropertiesJson(JSONObject propertiesJson) {
        this.propertiesJson = propertiesJson;
    }
}
