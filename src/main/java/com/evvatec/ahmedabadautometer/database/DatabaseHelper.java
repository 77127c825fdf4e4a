/*
 * Manages the app's SQLite data: cities, per-city fare tables and trip history. City rows are
 * inserted with InsertCitiesData, read back by getAllCity, and copied into preferences by
 * resetCityData. A city's fare table must be created with CreateFareTable before InsertFaresData,
 * getAllFares or the fare lookups touch it, because onCreate never makes fare tables. Every method
 * opens the database itself through getWritableDatabase or getReadableDatabase and leaves it open.
 * The lookup methods return open cursors that the caller must close.
 */
package com.evvatec.ahmedabadautometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.evvatec.ahmedabadautometer.bean.City;
import com.evvatec.ahmedabadautometer.bean.FareData;
import com.evvatec.ahmedabadautometer.bean.History;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Opens the app's SQLite database. It holds a cities table, two history tables with the same
 * columns, and one fare table per city named city name + Constant._FARES, which is created on
 * demand rather than in onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, so raising it makes existing installs run onUpgrade on their
     * next open.
     */
    private static int DATABASE_VERSION = 4;

    public DatabaseHelper(@NonNull Context context) {
        super(context, Constant.DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created and makes just the cities and two history
     * tables; "if not exists" lets onUpgrade call it again without failing on tables that were
     * kept.
     */
    @Override
    public void onCreate(SQLiteDatabase sql) {

        // Column order matters: getAllCity reads name, slug, update id, image and icon by index 1
        // to 5.
        String cities = "Create table if not exists "
                + Constant.TABLE_CITIES + "( " + Constant.CITY_ID
                + " integer primary key autoincrement, " + Constant.CITY_NAME + " text ,"
                + Constant.CITY_SLUG + " text ," + Constant.CITY_UPDATE_ID + " text ,"
                + Constant.CITY_IMAGE_NAME + " text ," + Constant.CITY_ICON_NAME + " text );";

        // The id is an integer primary key that the insert methods leave out, so SQLite assigns
        // the next rowid, which getAllHistory sorts on.
        String user_history = "Create table if not exists "
                + Constant.TABLE_HISTORY + " ( " + Constant.HISTORY_ID
                + " integer primary key ," + Constant.HISTORY_KM + " NUMERIC ,"
                + Constant.HISTORY_MP + " text ," + Constant.HISTORY_FARE + " NUMERIC ,"
                + Constant.HISTORY_TIME + " text ," + Constant.HISTORY_TYPE + " text ,"
                + Constant.HISTORY_CITY + " text );";


        // Same columns in the same order as the history table, so getAllHistory can read either
        // one with the same indexes.
        String user_history_local = "Create table if not exists "
                + Constant.TABLE_HISTORY_LOCAL + " ( " + Constant.HISTORY_ID
                + " integer primary key ," + Constant.HISTORY_KM + " NUMERIC ,"
                + Constant.HISTORY_MP + " text ," + Constant.HISTORY_FARE + " NUMERIC ,"
                + Constant.HISTORY_TIME + " text ," + Constant.HISTORY_TYPE + " text ,"
                + Constant.HISTORY_CITY + " text );";


        sql.execSQL(cities);
        sql.execSQL(user_history);
        sql.execSQL(user_history_local);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the cities and history tables are dropped; the local history table and every fare
        // table keep their rows across upgrades.
        db.execSQL("drop table if exists " + Constant.TABLE_CITIES);
        db.execSQL("drop table if exists " + Constant.TABLE_HISTORY);
        onCreate(db);
    }


    /**
     * tableName is concatenated into the SQL; "if exists" makes a missing table a no-op.
     */
    public void deleteTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String delete = "drop table if exists " + tableName;
        db.execSQL(delete);
    }

    /**
     * Removes every row but keeps the table; unlike deleteTable, a missing table makes execSQL
     * throw.
     */
    public void clearTableData(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String delete = "delete from " + tableName;
        db.execSQL(delete);
    }

    /**
     * sqlite_master lists tables, indexes, triggers and views, and tbl_name of an index or trigger
     * is its table's name, so any such entry counts as a match. A null cursor leaves the result
     * false.
     */
    public boolean isTableExists(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isExist = false;

        Cursor table = db.rawQuery("select * from sqlite_master where tbl_name = ?", new String[]{tableName});

        if (table != null) {
            if (table.getCount() > 0) {
                isExist = true;
                table.close();
            } else {
                isExist = false;
                table.close();
            }
        }
        return isExist;
    }

    /**
     * cityName goes into the SQL unquoted, so cityName plus Constant._FARES must form a valid SQL
     * identifier.
     */
    public void CreateFareTable(String cityName) {

        String tableName = cityName + Constant._FARES;
        // Column order matches the indexes 0 to 5 that getAllFares reads.
        String create = "Create table if not exists "
                + tableName + "( " + Constant.ID
                + " integer primary key , " + Constant.KILOMETER + " NUMERIC,"
                + Constant.DAY_FARE + " text," + Constant.NIGHT_FARE
                + " text," + Constant.START_METERPOINT
                + " NUMERIC," + Constant.END_METERPOINT + " NUMERIC );";


        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(create);
    }

    /**
     * The id is left out so autoincrement assigns it; nothing makes name or slug unique, so
     * inserting the same city twice gives two rows.
     */
    public void InsertCitiesData(String city_name, String city_slug, String update_id, String imageName, String iconName) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(Constant.CITY_NAME, city_name);
        cv.put(Constant.CITY_SLUG, city_slug);
        cv.put(Constant.CITY_UPDATE_ID, update_id);
        cv.put(Constant.CITY_IMAGE_NAME, imageName);
        cv.put(Constant.CITY_ICON_NAME, iconName);

        db.insert(Constant.TABLE_CITIES, null, cv);
    }

    /**
     * Column 0, the city id, is skipped; columns 1 to 5 map to the City constructor in table
     * order.
     */
    public ArrayList<City> getAllCity(Context context) {

        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<City> arrayList = new ArrayList<City>();

        String selectQuery = "SELECT * FROM " + Constant.TABLE_CITIES;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {

                City cities = new City(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5));

                // Rows are read in order, so the cursor position always equals the list size and
                // this add appends.
                arrayList.add(cursor.getPosition(), cities);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    public void DeleteFaresData(String cityName) {

        String table_name = cityName + Constant._FARES;
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the table itself stays.
        db.delete(table_name, null, null);
    }

    /**
     * The id is supplied by the caller; a duplicate id makes db.insert return -1 and log the error
     * instead of throwing, so that row is silently not stored.
     */
    public void InsertFaresData(String cityName, int id, float kilometer, String dayFare,
                                String nightFare, int startMeterPoint, int endMeterPoint) {

        String tableName = cityName + Constant._FARES;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(Constant.ID, id);
        cv.put(Constant.KILOMETER, kilometer);
        cv.put(Constant.DAY_FARE, dayFare);
        cv.put(Constant.NIGHT_FARE, nightFare);
        cv.put(Constant.START_METERPOINT, startMeterPoint);
        cv.put(Constant.END_METERPOINT, endMeterPoint);

        db.insert(tableName, null, cv);
    }

    /**
     * The slug is bound as a parameter; the returned cursor stays open for the caller to close.
     */
    public Cursor getCityDataBySlug(String city_slug) {

        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + Constant.TABLE_CITIES + " WHERE "
                + Constant.CITY_SLUG + " =? ";
        return db.rawQuery(selectQuery, new String[]{city_slug});
    }

    /**
     * The fare table must already exist, or rawQuery throws.
     */
    public ArrayList<FareData> getAllFares(String cityName) {

        SQLiteDatabase db = this.getReadableDatabase();

        String tableName = cityName + Constant._FARES;
        ArrayList<FareData> arrayList = new ArrayList<FareData>();

        String selectQuery = "SELECT * FROM " + tableName;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {

                FareData fares = new FareData(
                        cursor.getInt(0),
                        cursor.getFloat(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getInt(5));
                arrayList.add(cursor.getPosition(), fares);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Same columns as InsertHistoryData; only the target table differs.
     */
    public void InsertLocalHistoryData(float kilometer, String meterPoint, int fare, String time, String type, String city_slug) {


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(Constant.HISTORY_KM, kilometer);
        cv.put(Constant.HISTORY_MP, meterPoint);
        cv.put(Constant.HISTORY_FARE, fare);
        cv.put(Constant.HISTORY_TIME, time);
        cv.put(Constant.HISTORY_TYPE, type);
        cv.put(Constant.HISTORY_CITY, city_slug);

        db.insert(Constant.TABLE_HISTORY_LOCAL, null, cv);
    }

    public void InsertHistoryData(float kilometer, String meterPoint, int fare, String time, String type, String cityName) {


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(Constant.HISTORY_KM, kilometer);
        cv.put(Constant.HISTORY_MP, meterPoint);
        cv.put(Constant.HISTORY_FARE, fare);
        cv.put(Constant.HISTORY_TIME, time);
        cv.put(Constant.HISTORY_TYPE, type);
        cv.put(Constant.HISTORY_CITY, cityName);

        db.insert(Constant.TABLE_HISTORY, null, cv);
    }

    /**
     * tableName goes into the SQL as it is, so pass the history table or the local history
     * table. Rows come back newest id first.
     */
    public ArrayList<History> getAllHistory(String tableName) {

        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<History> arrayList = new ArrayList<History>();

        String selectQuery = "SELECT * FROM " + tableName + " ORDER BY " + Constant.HISTORY_ID
                + " DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                History history = new History(
                        cursor.getInt(0),
                        cursor.getFloat(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6));

                // Only cursor positions 0 to 29 are kept, so with 45 rows the list holds the 30
                // highest ids and the other 15 are read but dropped.
                if (cursor.getPosition() < 30)
                    arrayList.add(cursor.getPosition(), history);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    /**
     * KILOMETER has NUMERIC affinity, so the string argument is compared as a number: "2.5"
     * matches every row with kilometer 2.5 or more. With no ORDER BY, row order is whatever SQLite
     * returns. Any exception is printed and null is returned, so callers must check for null and
     * close a non-null cursor.
     */
    public Cursor getFareByKilometer(String cityName, String kilometer) throws SQLException {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor fares = null;
        String tableName = cityName + Constant._FARES;
        try {
            String selectQuery = "SELECT * FROM " + tableName + " WHERE "
                    + Constant.KILOMETER + " >=? ";
            fares = db.rawQuery(selectQuery, new String[]{kilometer});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fares;
    }

    public Cursor getFareByMeterPoint(String cityName, String meterPoint) throws SQLException {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor fares = null;
        String tableName = cityName + Constant._FARES;

        try {
            // Both bounds are inclusive and compared numerically: meter point "15" matches a row
            // with start 10 and end 20, and also rows whose start or end is exactly 15.
            String selectQuery = "SELECT * FROM " + tableName + " WHERE " + Constant.START_METERPOINT
                    + " <=? AND " + Constant.END_METERPOINT + " >=? ";

            fares = db.rawQuery(selectQuery, new String[]{meterPoint, meterPoint});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fares;
    }

    /**
     * Writes both lookup directions per city: name "Pune" with slug "pune" stores "Pune_slug" →
     * "pune" and "pune_city" → "Pune". Keys for cities no longer in the table are left as they
     * were.
     */
    public void resetCityData(Context context) {

        ArrayList<City> city = new ArrayList<City>();

        city.clear();
        city = getAllCity(context);

        for (int i = 0; i < city.size(); i++) {
            Util.setPrefrencesString(context, city.get(i).getCity_name() + "_slug", city.get(i).getCity_slug());
            Util.setPrefrencesString(context, city.get(i).getCity_slug() + "_city", city.get(i).getCity_name());
        }
    }
}
