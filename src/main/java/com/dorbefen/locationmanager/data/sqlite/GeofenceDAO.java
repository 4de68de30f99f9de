/*
 * Stores geofences by identifier in a table of the database LocationDAO opens, creating the table
 * on first use. Inserting replaces any row with the same identifier. Lookups rebuild a TSGeofence,
 * and deletes report whether a row existed.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * The stored geofences, in the app's database.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";

    private static GeofenceDAO instance;

    private final Context context;
    private final SQLiteDatabase db;

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
        // Shares LocationDAO's connection instead of opening a second one, and creates that DAO
        // here if it does not exist yet.
        this.db = LocationDAO.getInstance(context).getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
    }

    public void create(TSGeofence geofence) {
        ContentValues row = new ContentValues();
        row.put("identifier", geofence.getIdentifier());
        row.put("latitude", geofence.getLatitude());
        row.put("longitude", geofence.getLongitude());
        row.put("radius", geofence.getRadius());
        // identifier is the primary key, so creating an existing id replaces its coordinates and
        // radius instead of failing.
        db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = db.query(TABLE, new String[] {"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[] {identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            // Column indexes follow the projection above: identifier, latitude, longitude, radius.
            // When no row matches, find answers null.
            return new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3));
        }
    }

    public boolean destroy(String identifier) {
        // delete answers the number of rows removed, which the primary key limits to 0 or 1.
        return db.delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }
}
