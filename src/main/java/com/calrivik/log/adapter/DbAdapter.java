/*
 * Keeps each event as JSON text in one SQLite table, ordered by autoincrement id.
 * AnalyticsMessages' worker stores events with addJSON and reads a batch with generateDataString.
 * After a successful post it deletes that batch with cleanupEvents and the batch's last id, so
 * rows inserted in between get higher ids and survive the cleanup.
 */
package com.calrivik.log.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrivik.log.GASDKFactory;

import org.json.JSONObject;

import java.io.File;
import java.util.StringJoiner;

/**
 * The events waiting to be sent, oldest first.
 */
public class DbAdapter {
    private static DbAdapter sInstance;
    private final SQLiteOpenHelper mDb;
    private final File mDbFile;

    private DbAdapter(Context context, String packageName) {
        // For package a.b the file is a.b.gasdk.db; addJSON compares its byte length with the cap.
        mDbFile = context.getDatabasePath(packageName + ".gasdk.db");
        mDb = new SQLiteOpenHelper(context, mDbFile.getName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DbAdapter getInstance(Context context, String packageName) {
        if (sInstance == null) {
            sInstance = new DbAdapter(context.getApplicationContext(), packageName);
        }
        return sInstance;
    }

    /**
     * Stores an event; at the SDK's cache cap the oldest half goes first.
     */
    public synchronized void addJSON(JSONObject event) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        if (mDbFile.length() >= GASDKFactory.getInstance().getMaxCacheSize()) {
            // (COUNT(*) + 1) / 2 is integer division that rounds up: 5 rows drop 3, and a single
            // row is dropped too.
            db.execSQL("DELETE FROM events WHERE _id IN (SELECT _id FROM events ORDER BY _id"
                    + " LIMIT (SELECT (COUNT(*) + 1) / 2 FROM events))");
            // A DELETE leaves the file's size as it was and VACUUM shrinks it; without it the
            // length would stay at the cap and every later insert would halve the table again.
            db.execSQL("VACUUM");
        }
        ContentValues values = new ContentValues();
        values.put("data", event.toString());
        db.insert("events", null, values);
    }

    /**
     * {the last id, a JSON array} of the oldest events, at most limit, or null when none is stored.
     */
    public synchronized String[] generateDataString(int limit) {
        // Columns are read by position, 0 as _id and 1 as data; ascending id order makes the last
        // row read the batch's highest id.
        try (Cursor c = mDb.getReadableDatabase().query("events", null, null, null, null, null, "_id", "" + limit)) {
            // Texts are joined unparsed: rows {"a":1} and {"b":2} give [{"a":1},{"b":2}].
            StringJoiner events = new StringJoiner(",", "[", "]");
            String lastId = null;
            while (c.moveToNext()) {
                lastId = c.getString(0);
                events.add(c.getString(1));
            }
            return lastId == null ? null : new String[]{lastId, events.toString()};
        }
    }

    public synchronized void cleanupEvents(String lastId) {
        mDb.getWritableDatabase().delete("events", "_id <= ?", new String[]{lastId});
    }

    public synchronized void deleteAll() {
        mDb.getWritableDatabase().delete("events", null, null);
    }
}
