/*
 * Local SQLite cache for cities, areas, service categories and services. Each insert method
 * replaces one slice: all cities, the areas of one city, all categories, or the services of one
 * category. Readers return rows sorted by name, except getService, which looks up one row by id.
 * An upgrade drops every table, resets the stored cities, areas and services versions to -1 in the
 * app preferences, and recreates the schema, so the cache starts empty.
 */
package com.solvebex.laso.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvebex.laso.App;
import com.solvebex.laso.Preferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade wipes
     * all cached tables.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "main.db";

    /**
     * Must stay equal to the group_id column name in TABLE_SERVICE_CREATE, because getService
     * finds that column through it.
     */
    public static final String KEY_GROUP_ID = "group_id";

    public static final String TABLE_CITY = "city";
    public static final String TABLE_AREA = "areas";
    public static final String TABLE_SERVICE_CATEGORY = "category";
    public static final String TABLE_SERVICE = "service";

    private static final String TABLE_CITY_CREATE = "create table " + TABLE_CITY + " (" +
            "id integer primary key, " +
            "name text not null" +
            ")";
    private static final String TABLE_AREA_CREATE = "create table " + TABLE_AREA + " (" +
            "id integer primary key, " +
            "name text not null, " +
            "city_id integer, " +
            "latitude real, " +
            "longitude real " +
            ")";
    private static final String TABLE_CATEGORY_CREATE = "create table " + TABLE_SERVICE_CATEGORY + " (" +
            "id integer primary key, " +
            "name text not null, " +
            "image text " +
            ")";
    private static final String TABLE_SERVICE_CREATE = "create table " + TABLE_SERVICE + " (" +
            "id integer primary key, " +
            "name text not null, " +
            "service_category_id integer not null, " +
            "`gender` integer not null, " +
            "`group_id` integer not null" +
            ")";


    public DatabaseHandler(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and again from onUpgrade.
        db.execSQL(TABLE_CITY_CREATE);
        db.execSQL(TABLE_AREA_CREATE);
        db.execSQL(TABLE_CATEGORY_CREATE);
        db.execSQL(TABLE_SERVICE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_CITY));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_AREA));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SERVICE_CATEGORY));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SERVICE));
        // The versions are reset together with the drop, so the preferences stop recording data
        // that the emptied tables no longer hold.
        Preferences p = App.getInstance().getPreferences();
        p.setCitiesVersion(-1);
        p.setAreasVersion(-1);
        p.setServicesVersion(-1);
        onCreate(db);
    }

    /**
     * The delete and every insert run inside one outer transaction, so they commit together, or
     * are all rolled back if an exception escapes. Each row's inner transaction nests inside that
     * outer one.
     */
    public void insertCities(List<City> cities) {
        SQLiteDatabase writableDB = this.getWritableDatabase();
        writableDB.beginTransaction();
        try {
            // Clears every city first, so cities absent from the new list disappear.
            writableDB.delete(TABLE_CITY, null, null);
            for (int i = 0; i < cities.size(); i++) {
                writableDB.beginTransaction();
                try {
                    // replace overwrites any row with the same primary key, so if the list has
                    // duplicate ids the last one is kept.
                    writableDB.replace(TABLE_CITY, null, cities.get(i).toContentValues());
                    writableDB.setTransactionSuccessful();
                } finally {
                    writableDB.endTransaction();
                }
            }
            writableDB.setTransactionSuccessful();
        } finally {
            writableDB.endTransaction();
        }
    }

    public List<City> getCities() {
        SQLiteDatabase readableDB = this.getReadableDatabase();
        Cursor c = readableDB.query(TABLE_CITY, null, null, null, null, null, "name asc");
        List<City> result = new ArrayList<City>();
        if (c != null) {
            int idIndex = c.getColumnIndex("id");
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                result.add(new City(c.getLong(idIndex), c.getString(nameIndex)));
            }
            c.close();
        }
        return result;
    }

    /**
     * Replaces only the areas of the given city and leaves other cities' areas in place. A row
     * that throws is reported to Crashlytics, and the loop goes on with the next area.
     */
    public void insertAreas(List<Area> areas, long cityId) {
        SQLiteDatabase writableDB = this.getWritableDatabase();
        writableDB.beginTransaction();
        // Rows are deleted by the cityId argument, but each inserted row takes its city_id from
        // its own Area object.
        writableDB.delete(TABLE_AREA, "city_id = ?", new String[]{String.valueOf(cityId)});
        for (Area area : areas) {
            writableDB.beginTransaction();
            try {
                writableDB.replace(TABLE_AREA, null, area.toContentValues());
                writableDB.setTransactionSuccessful();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            writableDB.endTransaction();
        }
        writableDB.setTransactionSuccessful();
        writableDB.endTransaction();
    }

    public List<Area> getAreas(long cityId) {
        SQLiteDatabase readableDB = this.getReadableDatabase();
        Cursor c = readableDB.query(TABLE_AREA, null, "city_id = ?", new String[]{String.valueOf(cityId)}, null, null, "name asc");
        List<Area> result = new ArrayList<Area>();
        if (c != null) {
            int idIndex = c.getColumnIndex("id");
            int nameIndex = c.getColumnIndex("name");
            int latitudeIndex = c.getColumnIndex("latitude");
            int longitudeIndex = c.getColumnIndex("longitude");
            while (c.moveToNext()) {
                result.add(new Area(c.getLong(idIndex), c.getString(nameIndex), c.getDouble(latitudeIndex), c.getDouble(longitudeIndex)));
            }
            c.close();
        }
        return result;
    }

    /**
     * Replaces all categories and, for each category that carries a service list, that category's
     * services. insertServices opens its own transaction on the same cached database, which nests
     * inside this one.
     */
    public void insertServiceCategories(List<ServiceCategory> cats) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.delete(TABLE_SERVICE_CATEGORY, null, null);
        for (ServiceCategory cat : cats) {
            db.replace(TABLE_SERVICE_CATEGORY, null, cat.toContentValues());
            // A category whose list is null keeps whatever services were stored for it before,
            // because service rows are deleted per category only inside insertServices.
            if (cat.getServices() != null) {
                insertServices(cat.getServices(), cat.getId());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public List<ServiceCategory> getServiceCategories() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_SERVICE_CATEGORY, null, null, null, null, null, "name asc");
        List<ServiceCategory> result = new ArrayList<ServiceCategory>();
        if (c != null) {
            int serviceIdIndex = c.getColumnIndex("id");
            int serviceNameIndex = c.getColumnIndex("name");
            int serviceImageIndex = c.getColumnIndex("image");
            while (c.moveToNext()) {
                // Categories come back with only id, name and image; their services are not loaded
                // here.
                result.add(new ServiceCategory(c.getLong(serviceIdIndex), c.getString(serviceNameIndex), c.getString(serviceImageIndex)));
            }
            c.close();
        }
        return result;
    }

    /**
     * Deletes only this category's services, then writes each one with catId as its category.
     * Because id is the primary key, replace also moves a service that was stored under another
     * category.
     */
    public void insertServices(List<Service> services, long catId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.delete(TABLE_SERVICE, "service_category_id = ?", new String[]{String.valueOf(catId)});

        for (Service s : services) {
            db.replace(TABLE_SERVICE, null, s.toContentValues(catId));
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Service getService(long serviceId) {
        SQLiteDatabase readableDB = this.getReadableDatabase();
        // The id column is the primary key, so at most one row matches.
        Cursor c = readableDB.query(TABLE_SERVICE, null, "id=?", new String[]{String.valueOf(serviceId)}, null, null, null);

        int idIndex = c.getColumnIndex("id");
        int nameIndex = c.getColumnIndex("name");
        int groupIdIndex = c.getColumnIndex(KEY_GROUP_ID);
        int catIndex = c.getColumnIndex("service_category_id");
        int genderIndex = c.getColumnIndex("gender");

        // Returns null when no row has the given id; the cursor is closed on both paths.
        if (c.moveToFirst()) {
            Service service = new Service(c.getLong(idIndex), c.getString(nameIndex), c.getLong(groupIdIndex), c.getLong(catIndex), c.getInt(genderIndex));
            c.close();
            return service;
        } else {
            c.close();
            return null;
        }
    }
}
