/*
 * Keeps each location as JSON text in an auto-increment table of the app's private database,
 * opened once per application context. persist adds rows, all reads them back oldest first, and
 * destroy removes them by id after a successful sync. GeofenceDAO uses the same connection.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, in the app's database.
 */
public class LocationDAO {
    private static final String DATABASE = "backend.db";
    private static final String TABLE = "locations";

    private static LocationDAO instance;

    private final Context context;
    private final SQLiteDatabase db;

    public static synchronized LocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDAO(app);
        }
        return instance;
    }

    private LocationDAO(Context context) {
        this.context = context;
        this.db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        // AUTOINCREMENT keeps ids increasing and never reuses them, so ordering by id gives
        // insertion order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    /** The app's one database connection, which GeofenceDAO shares. */
    SQLiteDatabase getDatabase() {
        return db;
    }

    public boolean persist(TSLocation location) {
        ContentValues row = new ContentValues();
        row.put("data", location.toString());
        // insert answers -1 on failure, which becomes false here.
        return db.insert(TABLE, null, row) != -1;
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[] {"id", "data"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // A row whose text is not valid JSON is logged and skipped. The result can
                    // then be shorter than the table, and such rows are never synced or deleted
                    // through this list.
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable location " + cursor.getLong(0)));
                }
            }
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        for (LocationModel location : locations) {
            // Issues one delete per id, with no enclosing transaction. An empty list deletes
            // nothing.
            db.delete(TABLE, "id = ?", new String[] {String.valueOf(location.getId())});
        }
    }
}
