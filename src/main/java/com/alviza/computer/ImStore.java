/*
 * SQLite-backed store that keeps JSON objects in one state table, keyed by kind and id, with a
 * write timestamp used for ordering. Every method that touches the table is synchronized on the
 * instance, so reads and writes from different threads run one at a time through the helper's
 * database.
 */
package com.alviza.computer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImStore extends SQLiteOpenHelper implements ImReceiveEngine.Repository {
    /**
     * onUpgrade always throws, so raising this number makes opening an existing database fail.
     */
    private static final int VERSION = 1;

    ImStore(Context context) {
        super(context, "im-toolkit.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The composite primary key (kind, id) means a second put for the same pair replaces the
        // first.
        database.execSQL("CREATE TABLE state(kind TEXT, id TEXT, body TEXT NOT NULL, "
                + "stamp INTEGER, PRIMARY KEY(kind,id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported schema upgrade");
    }

    /**
     * Returns null when no row matches. A stored body that is not a valid JSON object raises
     * IllegalStateException.
     */
    @Override
    public synchronized JSONObject get(String kind, String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body FROM state WHERE kind=? AND id=?", new String[]{kind, id})) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } catch (JSONException invalid) {
            throw new IllegalStateException("Invalid saved IM data", invalid);
        }
    }

    @Override
    public synchronized void put(String kind, String id, JSONObject value) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("id", id);
        values.put("body", value.toString());
        values.put("stamp", System.currentTimeMillis());
        // Replace rewrites the whole row, including stamp, so an updated item moves to the end of
        // list's order. The insert returns -1 on error.
        if (getWritableDatabase().insertWithOnConflict("state", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new IllegalStateException("IM persistence failed");
        }
    }

    @Override
    public synchronized void remove(String kind, String id) {
        // Deleting a missing row does nothing.
        getWritableDatabase().delete("state", "kind=? AND id=?", new String[]{kind, id});
    }

    @Override
    public synchronized JSONArray list(String kind, int limit) {
        JSONArray values = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body FROM state WHERE kind=? ORDER BY stamp,id LIMIT ?",
                new String[]{kind, String.valueOf(limit)})) {
            while (cursor.moveToNext()) values.put(new JSONObject(cursor.getString(0)));
        } catch (JSONException invalid) {
            throw new IllegalStateException(invalid);
        }
        return values;
    }

    @Override
    public synchronized int count(String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT count(*) FROM state WHERE kind=?", new String[]{kind})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Deletes every row of one kind.
     */
    synchronized void clear(String kind) {
        getWritableDatabase().delete("state", "kind=?", new String[]{kind});
    }
}
