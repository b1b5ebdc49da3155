/*
 * Keeps the collector address text exactly as given, even empty.
 */
package com.calrivik.log.builder;

public class BaseUrl {
    private final String baseUrl;

    public BaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
