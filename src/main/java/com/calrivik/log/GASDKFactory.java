/*
 * The first two-argument getInstance builds the SDK and sets config; later calls return that same
 * instance and ignore their arguments.
 */
package com.calrivik.log;

import android.content.Context;

import com.calrivik.log.builder.GAConfiguration;

/**
 * The SDK's start: makes the one GASDKAPI and keeps its configuration.
 */
public class GASDKFactory {
    public static GAConfiguration config;
    private static GASDKAPI sInstance;

    public static synchronized GASDKAPI getInstance(Context context, GAConfiguration configuration) {
        if (sInstance == null) {
            config = configuration;
            sInstance = new GASDKAPI(context, configuration);
        }
        return sInstance;
    }

    /**
     * Returns null until that first call has run.
     */
    public static GASDKAPI getInstance() {
        return sInstance;
    }
}
