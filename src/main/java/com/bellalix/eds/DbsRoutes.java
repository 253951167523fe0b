/*
 * Stores saved routes in the SQLite database "dbs_routes", schema version 7, in a table named
 * "routes". Rows are written by insertRoute and removed by route_id. They are looked up either by
 * route_id or by their start, end and way texts. The push column holds 0 or 1; it is switched by
 * setActivateSwitch and setDeactivateSwitch and read by isPushActive. Each method opens its own
 * handle through getWritableDatabase or getReadableDatabase and keeps it in the shared dbs field.
 */
package com.bellalix.eds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

class DbsRoutes extends SQLiteOpenHelper {
    /**
     * Last handle opened by any method; every call overwrites it.
     */
    SQLiteDatabase dbs;
    String tag = "dbs_routes";

    public DbsRoutes(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "dbs_routes", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        final String handle = "routes";
        //CREATING TABLE
        Log.d(tag, "creating table " + handle);
        // The column order fixes the positions seen by "select *": id 0, route_id 1, push_token 2,
        // start 3, end 4, way 5, way_loc 6, distance 7, platform 8, push 9, route 10;
        // List2RoutesPage reads rows by these indexes.
        String create = "CREATE TABLE " + handle + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "route_id TEXT , " +
                "push_token TEXT, " +
                "start TEXT, " +
                "end TEXT, " +
                "way TEXT, " +
                "way_loc TEXT, " +
                "distance INTEGER, " +
                "platform TEXT, " +
                "push TINYINT, " +
                "route TEXT);";
        db.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // On upgrade the old table is dropped and created anew, so all stored data is lost.
        Log.d(tag, "Update dbs will delete all old data");
        Log.d(tag, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");


        // Every version increase, including 2 after the ALTER statements, ends in the drop and
        // onCreate below.
        if (newVersion > oldVersion) {
            if (newVersion == 2) {
                // Adding columns
                try {
                    db.execSQL("ALTER TABLE dbs_routes ADD COLUMN saved_at datetime;");
                    db.execSQL("ALTER TABLE dbs_routes ADD COLUMN route TEXT;");
                } catch (SQLException e) {
                    // Handle error
                    Log.e("find_routes", "Error executing SQL: ", e);
                }
            }

            Log.d(tag, "Unknown version " + oldVersion + ". Creating new database.");
            // Only the "routes" table is dropped before it is created anew.
            db.execSQL("DROP TABLE IF EXISTS routes");
            onCreate(db);
        } else {
            // The database is downgrading.
            Log.d("find_routes", "Don't know how to downgrade. Will not touch database and hope they are compatible.");
        }

    }

    /**
     * route_id has no unique constraint, so inserting the same id twice stores two rows.
     */
    public void insertRoute(String ROUTE_ID, String PUSH_TOKEN, String START_POINT, String END_POINT, String WAY_POINT, String WAY_LOC, String DISTANCE, String PLATFORM, int PUSH, String json_route) {
        dbs = getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put("route_id", ROUTE_ID);
        c.put("push_token", PUSH_TOKEN);
        c.put("start", START_POINT);
        c.put("end", END_POINT);
        c.put("way", WAY_POINT);
        c.put("way_loc", WAY_LOC);
        c.put("distance", DISTANCE);
        c.put("platform", PLATFORM);
        c.put("push", PUSH);
        c.put("route", json_route);
        dbs.insert("routes", null, c);
        c.clear();
    }

    public void removeRoute(String ROUTE_ID) {
        dbs = getWritableDatabase();
        String[] place = {ROUTE_ID};
        // Removes every row carrying this route_id, duplicates included.
        dbs.delete("routes", "route_id=?", place);

    }

    /**
     * Returns route_id from the first row whose start, end and way all match, or null when no row
     * matches.
     */
    public String getRouteId(String start, String end, String way) {

        dbs = getReadableDatabase();
        Cursor result = dbs.rawQuery("select route_id from routes where start = ? and end = ? and way = ?",
                new String[]{String.valueOf(start), String.valueOf(end), String.valueOf(way)});
        result.moveToFirst();
        String routeID = null;
        if (!result.isAfterLast()) {     // no matching route leaves the result empty
            routeID = result.getString(0).toString();
        }
        result.close();
        return routeID;

    }

    /**
     * Returns whether the push column of the first row with this route_id is on.
     */
    public boolean isPushActive(String route_id) {
        dbs = getReadableDatabase();
        Cursor result = dbs.rawQuery("select push from routes where route_id = ?", new String[]{String.valueOf(route_id)});
        // An empty result makes moveToFirst false, so an unknown route_id gives false without
        // reading a column.
        boolean push = result.moveToFirst() && result.getInt(0) == 1;
        result.close();
        return push;
    }

    /**
     * Every route_id in the table, duplicates included; an empty table gives an empty list.
     */
    public ArrayList<String> getRouteIds() {
        ArrayList<String> route_ids = new ArrayList<String>();
        dbs = getReadableDatabase();
        Cursor result = dbs.rawQuery("select route_id from routes", null);
        result.moveToFirst();
        while (!result.isAfterLast()) {
            route_ids.add(result.getString(0).toString());
            result.moveToNext();
        }
        result.close();
        return route_ids;
    }

    public void setDeactivateSwitch(String route_id) {
        dbs = getWritableDatabase();
        String[] place = {route_id};

        ContentValues c = new ContentValues();
        // Stored as the text "0"; the TINYINT column's integer affinity keeps it as the number 0,
        // which isPushActive compares with 1.
        c.put("push", "0");
        dbs.update("routes", c, "route_id=?", place);
        c.clear();
    }
    public void setActivateSwitch(String route_id) {
        dbs = getWritableDatabase();
        String[] place = {route_id};

        ContentValues c = new ContentValues();
        c.put("push", "1");
        dbs.update("routes", c, "route_id=?", place);
        c.clear();
    }
}  // end of class
