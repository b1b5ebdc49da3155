/*
 * Every event becomes one task on a single-thread executor: store the event, then try to post up
 * to 50 stored ones. One thread runs all tasks, so stores, posts and deleteAll happen in the order
 * they were queued and never overlap. sendData reads the URL that init set. A failed post keeps
 * its rows, and they lead the batch sent after the next event.
 */
package com.calrivik.log.message;

import android.content.Context;

import com.calrivik.log.adapter.DbAdapter;
import com.calrivik.log.utils.GASDKLog;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores each event and posts the stored ones, on a worker thread of its own.
 */
public class AnalyticsMessages {
    /**
     * A post happens only after a new event, so a backlog drains one batch per event: 120 waiting
     * plus one new leaves 71 after a good post.
     */
    private static final int POST_BATCH_SIZE = 50;
    private static AnalyticsMessages sInstance;
    private final DbAdapter mDbAdapter;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because init runs on a caller's thread while the worker reads the field.
     */
    private volatile String mUrl;

    private AnalyticsMessages(Context context) {
        mDbAdapter = DbAdapter.getInstance(context, context.getApplicationContext().getPackageName());
    }

    public static synchronized AnalyticsMessages getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsMessages(context);
        }
        return sInstance;
    }

    public void init(String url) {
        mUrl = url;
    }

    public void enqueueEventMessage(final JSONObject event) {
        mWorker.execute(() -> {
            mDbAdapter.addJSON(event);
            sendData();
        });
    }

    public void deleteAll() {
        // Runs on the worker after every task queued before it and before any task queued later.
        mWorker.execute(mDbAdapter::deleteAll);
    }

    /**
     * Posts the oldest events as one JSON array; only a 2xx answer drops them.
     */
    private void sendData() {
        String[] data = mDbAdapter.generateDataString(POST_BATCH_SIZE);
        if (data == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data[1].getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps 200 to 299: 204 / 100 is 2 and the batch is deleted, while
            // 304 / 100 is 3 and it stays.
            if (responseCode / 100 == 2) {
                mDbAdapter.cleanupEvents(data[0]);
            } else {
                GASDKLog.d("post failed, response " + responseCode);
            }
        } catch (IOException e) {
            GASDKLog.d("post failed " + e);
        }
    }
}
