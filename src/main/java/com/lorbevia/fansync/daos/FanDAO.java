/*
 * Stores and reads per-fan settings in one SQLite table keyed by a device address string, through
 * the database helper it shares with the favorites DAO. Each public method builds an address or
 * name match, calls open to get the helper's writable database, runs one query, update, insert or
 * delete, and then calls close, which does nothing, so the connection stays open between calls.
 * The column list comes from the Columns enum. Every query projects that list, so each enum
 * ordinal matches its cursor index. Both insert methods and updateFan also send an analytics event
 * through a shared tracker.
 */
package com.lorbevia.fansync.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorbevia.fansync.FanSync;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.vos.FanVo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

public class FanDAO {

    public static final String LOG_TAG = FanDAO.class.getSimpleName();

    public static class FanTable {

        public static final String LOG_TAG = "FanDAO$FanTable";
        public static final String NAME = "FanDAO$FanTable";
        /**
         * Column names in enum declaration order. Passing this array as the projection is what
         * makes Columns.getColumnIndex valid for cursors.
         */
        public static final String[] columnsArray = getNames(Columns.class);

        public static String getCreateStatement() {
            Log.d(LOG_TAG, "getCreateStatement:");

            // TIMESTAMP is listed here before SHOW_IN_NOTIFICATION_AREA, unlike in the enum, so
            // the table's column order differs from ordinal order; reads stay correct only because
            // queries project columnsArray. SHOW_IN_NOTIFICATION_AREA is declared with no type.
            // ID, as integer primary key, is assigned by SQLite when an insert omits it. ADDRESS
            // is not null but has no unique constraint.
            return "create table " + NAME + " (" + Columns.ID.getColumnName() + " integer primary key, " +
                    Columns.ADDRESS.getColumnName() + " text not null, " +
                    Columns.NAME.getColumnName() + " text null, " +
                    Columns.TYPE.getColumnName() + " integer null, " +
                    Columns.REVERSIBLE.getColumnName() + " integer null, " +
                    Columns.DIMMABLE.getColumnName() + " integer null, " +
                    Columns.HAS_LIGHT.getColumnName() + " integer null, " +
                    Columns.HAS_UPLIGHT.getColumnName() + " integer null, " +
                    Columns.IS_FAVORITE.getColumnName() + " integer null, " +
                    Columns.FAVORITE_NAME.getColumnName() + " text null, " +
                    Columns.TIMESTAMP.getColumnName() + " integer null, " +
                    Columns.SHOW_IN_NOTIFICATION_AREA.getColumnName() + " );";
        }

        private static String[] getNames(Class<? extends Enum<?>> e) {
            Log.d(LOG_TAG, "getNames:");

            // Arrays.toString gives e.g. "[ID, ADDRESS]". The regex strips the first and last
            // characters, leaving "ID, ADDRESS", and splitting on ", " yields {"ID", "ADDRESS"}.
            // This relies on each constant's toString returning its name.
            return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
        }

        /**
         * Table fields Enum; the ordinal is the column index in {@link #columnsArray}.
         */
        public enum Columns implements ITableSchema {
            /**
             * Adding or reordering constants changes columnsArray and every index used in reads,
             * while getCreateStatement must be edited separately.
             */
            ID,
            ADDRESS,
            NAME,
            TYPE,
            REVERSIBLE,
            DIMMABLE,
            HAS_LIGHT,
            HAS_UPLIGHT,
            IS_FAVORITE,
            FAVORITE_NAME,
            SHOW_IN_NOTIFICATION_AREA,
            TIMESTAMP;

            @Override
            public String getColumnName() {
                return name();
            }

            @Override
            public int getColumnIndex() {
                // Valid only for cursors projected with columnsArray; e.g. TIMESTAMP has ordinal
                // 11 there, though it is column 10 in the created table.
                return ordinal();
            }
        }
    }

    public static FanDAO INSTANCE;
    private static Object mWaitObj = new Object();
    /**
     * Shared by all instances; its tracker receives the events sent by both insert methods and by
     * updateFan.
     */
    private static FanSync mFanSync = new FanSync();
    private Database mDatabase;
    private SQLiteDatabase mDb;

    public FanDAO(Context context) {
        // Every FanDAO uses the one helper, but synchronized locks only the instance itself, so
        // separate instances do not exclude one another.
        mDatabase = Database.getInstance(context);
    }

    public void open() {
        Log.d(LOG_TAG, "open:-----------------------------------------------------------------------");
        // Called at the start of each operation. The first call may create or upgrade the schema;
        // after that the helper returns its already open database.
        mDb = mDatabase.getWritableDatabase();
    }

    /**
     * Empty: the database obtained in open stays open and is reused by the next call.
     */
    public void close() {
    }

    /**
     * Only updates existing rows matched by address and never inserts. It returns the number of
     * rows changed, which is 0 for an unknown address. ADDRESS is rewritten with its own value.
     */
    public synchronized long setName(String address, String name) {
        Log.d(LOG_TAG, "setName:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};

        ContentValues values = new ContentValues();

        values.put(FanTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FanTable.Columns.NAME.getColumnName(), name);
        open();
        long returnVal = mDb.update(FanTable.NAME, values, whereClause, whereArgs);
        close();

        return returnVal;
    }

    public synchronized String getName(String address) {
        Log.d(LOG_TAG, "getName:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        String returnVal = null;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        // Stays null when no row matches. With duplicate addresses, the first row the cursor
        // returns wins.
        if(cursor.moveToFirst()) {
            returnVal = cursor.getString(FanTable.Columns.NAME.getColumnIndex());
        }
        cursor.close();
        close();

        return returnVal;
    }

    public synchronized FanType getFanType(String address) {
        Log.d(LOG_TAG, "getFanType:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        int type = -1;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        if(cursor.moveToFirst()) {
            type = cursor.getInt(FanTable.Columns.TYPE.getColumnIndex());
        }
        cursor.close();
        close();

        // -1 marks "no row" and maps to null. Otherwise the int is narrowed to a byte before the
        // lookup, so 3 stays 3 but 200 would become -56.
        return type == -1 ? null : FanType.fromByte((byte) type);
    }

    public synchronized int deleteByAddress(String address) {
        Log.d(LOG_TAG, "deleteByAddress:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};

        open();
        int num = mDb.delete(FanTable.NAME, whereClause, whereArgs);
        close();

        return num;
    }

    /**
     * Removes every row carrying that name, since names are not unique, and returns the count
     * removed.
     */
    public synchronized int deleteByName(String name) {
        Log.d(LOG_TAG, "deleteByName:");

        String whereClause = FanTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};

        open();
        int num = mDb.delete(FanTable.NAME, whereClause, whereArgs);
        close();

        return num;
    }

    public synchronized boolean fanExists(String address) {
        Log.d(LOG_TAG, "fanExists:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        int count = cursor.getCount();
        cursor.close();
        close();

        // True for one or more matching rows, so duplicates also count as existing.
        return count > 0;
    }

    /**
     * Builds the value object from five separate lookups, each opening its own cursor; the nested
     * synchronized calls re-enter this instance's lock. The object is marked as set up even when
     * no row exists, in which case the name and type are null, the flags false and the time -1.
     */
    public synchronized FanVo getFanVo(String address) {
        Log.d(LOG_TAG, "getFanVo:");

        FanVo vo = new FanVo(address);
        vo.setName(getName(address));
        vo.setIsDimmable(isLightDimmable(address));
        vo.setIsReversable(isReversable(address));
        vo.setFanType(getFanType(address));
        vo.setIsSetup(true);
        long time = getTimestamp(address);
        vo.setLastUpdateTime(time);

        return vo;
    }

    public synchronized ArrayList<ContentValues> getAllRows() {
        Log.d(LOG_TAG, "getAllRows:");

        ArrayList<ContentValues> list = new ArrayList<>();
        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, null, null, null, null, null);

        // An empty table skips the loop and returns an empty list.
        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                // Only ID, ADDRESS, NAME, DIMMABLE and HAS_LIGHT are copied. The two flags are
                // read as strings, so a stored 1 comes back as "1".
                ContentValues val = new ContentValues();
                val.put(FanTable.Columns.ID.getColumnName(), cursor.getInt(FanTable.Columns.ID.getColumnIndex()));
                val.put(FanTable.Columns.ADDRESS.getColumnName(), cursor.getString(FanTable.Columns.ADDRESS.getColumnIndex()));
                val.put(FanTable.Columns.NAME.getColumnName(), cursor.getString(FanTable.Columns.NAME.getColumnIndex()));
                val.put(FanTable.Columns.DIMMABLE.getColumnName(), cursor.getString(FanTable.Columns.DIMMABLE.getColumnIndex()));
                val.put(FanTable.Columns.HAS_LIGHT.getColumnName(), cursor.getString(FanTable.Columns.HAS_LIGHT.getColumnIndex()));
                list.add(val);
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return list;
    }

    public synchronized ArrayList<String> getAllFanAddresses() {
        Log.d(LOG_TAG, "getAllFanAddresses:");

        ArrayList<String> list = new ArrayList<>();
        open();
        // There is no ORDER BY, so the list keeps whatever order SQLite returns.
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                list.add(cursor.getString(FanTable.Columns.ADDRESS.getColumnIndex()));
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return list;
    }

    public synchronized void setLightDimmable(String address, boolean isDimmable) {
        Log.d(LOG_TAG, "setLightDimmable:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};

        ContentValues values = new ContentValues();

        // Flags are stored as 1 or 0. No row is created when the address is unknown.
        values.put(FanTable.Columns.DIMMABLE.getColumnName(), isDimmable ? 1 : 0);

        open();
        mDb.update(FanTable.NAME, values, whereClause, whereArgs);
        close();
    }

    public synchronized boolean isLightDimmable(String address) {
        Log.d(LOG_TAG, "isLightDimmable:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        boolean isDimmable = false;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        if(cursor.moveToFirst()) {
            // Only a stored 1 counts as dimmable; no matching row gives false.
            isDimmable = cursor.getInt(FanTable.Columns.DIMMABLE.getColumnIndex()) == 1;
        }

        cursor.close();
        close();

        return isDimmable;
    }

    /**
     * Sends the analytics event before writing, so the event goes out even if the insert then
     * fails. IS_FAVORITE, FAVORITE_NAME and SHOW_IN_NOTIFICATION_AREA are left null, and ID is
     * assigned by SQLite. Nothing stops a second row for the same address.
     */
    public synchronized long insert(String name, String address, FanType type, boolean hasLight, boolean isDimmable, boolean isReversable, boolean hasUplight) {
        Log.d(LOG_TAG, "insert:");

        Tracker tracker = mFanSync.tracker;
        tracker.setScreenName("Edit Fan");

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Setup")
                .setAction("Save")
                .setLabel(name)
                .setValue(1)
                .build());

        ContentValues values = new ContentValues();
        values.put(FanTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FanTable.Columns.NAME.getColumnName(), name);
        values.put(FanTable.Columns.TYPE.getColumnName(), type.getValue());
        values.put(FanTable.Columns.HAS_LIGHT.getColumnName(), hasLight ? 1 : 0);
        values.put(FanTable.Columns.HAS_UPLIGHT.getColumnName(), hasUplight ? 1 : 0);
        values.put(FanTable.Columns.DIMMABLE.getColumnName(), isDimmable ? 1 : 0);
        values.put(FanTable.Columns.REVERSIBLE.getColumnName(), isReversable ? 1 : 0);
        values.put(FanTable.Columns.TIMESTAMP.getColumnName(), System.currentTimeMillis());
        open();
        // Holds the new row id, or -1 if the insert fails, e.g. a null address against the
        // not-null constraint.
        long returnVal = mDb.insert(FanTable.NAME, null, values);
        close();

        if(returnVal != -1) {
            Log.i(LOG_TAG, "Inserting address" + address + " name: "+ name);
        }

        return returnVal;
    }

    /**
     * Shorter form: HAS_LIGHT, DIMMABLE and REVERSIBLE are not set and stay null in the new row,
     * whereas the longer insert writes 0 for false.
     */
    public synchronized long insert(String fanName, String fanAddress, FanType fanType, boolean hasUplight) {
        Log.d(LOG_TAG, "insert:");

        ContentValues values = new ContentValues();

        Tracker tracker = mFanSync.tracker;
        tracker.setScreenName("Edit Fan");

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Setup")
                .setAction("Save")
                .setLabel(fanName)
                .setValue(1)
                .build());

        values.put(FanTable.Columns.NAME.getColumnName(), fanName);
        values.put(FanTable.Columns.ADDRESS.getColumnName(), fanAddress);
        values.put(FanTable.Columns.TYPE.getColumnName(), fanType.getValue());
        values.put(FanTable.Columns.TIMESTAMP.getColumnName(), System.currentTimeMillis());
        values.put(FanTable.Columns.HAS_UPLIGHT.getColumnName(), hasUplight? 1 : 0);

        open();
        long returnVal = mDb.insert(FanTable.NAME, null, values);
        close();

        if(returnVal != -1) {
            Log.i(LOG_TAG, "Inserting address " + fanAddress + " type: " + fanType.name());
        }

        return returnVal;
    }

    /**
     * Rewrites every descriptive column of the rows matched by address and stamps the current
     * time, leaving ADDRESS and ID unchanged. The affected row count is discarded.
     */
    public synchronized void updateFan(String fanName, String fanAddress, FanType fanType,
                                       boolean hasLight, boolean isDimmable,
                                       boolean isReversable, boolean hasUplight) {

        Log.i(LOG_TAG, "updateFan: updating fan name: " + fanName + " fanType: " + fanType.name());

        String whereClause = FanTable.Columns.ADDRESS
                .getColumnName() + "=?;";
        String[] whereArgs = {fanAddress};

        Tracker tracker = mFanSync.tracker;
        tracker.setScreenName("Edit Fan");

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Fan Setup")
                .setAction("Save")
                .setLabel(fanName)
                .setValue(1)
                .build());

        ContentValues values = new ContentValues();
        values.put(FanTable.Columns.NAME.getColumnName(), fanName);
        values.put(FanTable.Columns.TYPE.getColumnName(), fanType.getValue());
        values.put(FanTable.Columns.HAS_LIGHT.getColumnName(), hasLight ? 1 : 0);
        values.put(FanTable.Columns.HAS_UPLIGHT.getColumnName(), hasUplight ? 1 : 0);
        values.put(FanTable.Columns.DIMMABLE.getColumnName(), isDimmable ? 1 : 0);
        values.put(FanTable.Columns.REVERSIBLE.getColumnName(), isReversable ? 1 : 0);
        values.put(FanTable.Columns.TIMESTAMP.getColumnName(), System.currentTimeMillis());

        open();
        mDb.update(FanTable.NAME, values, whereClause, whereArgs);
        close();
    }

    /**
     * Stores a caller-supplied time rather than the clock. It returns the rows changed, 0 if the
     * address is unknown.
     */
    public synchronized long updateTimestamp(String fanAddress, long timestamp) {
        Log.d(LOG_TAG, "updateTimestamp:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {fanAddress};

        ContentValues values = new ContentValues();

        values.put(FanTable.Columns.ADDRESS.getColumnName(), fanAddress);
        values.put(FanTable.Columns.TIMESTAMP.getColumnName(), timestamp);

        open();
        long rowCount = mDb.update(FanTable.NAME, values, whereClause, whereArgs);
        close();

        return rowCount;
    }

    public synchronized long getTimestamp(String address) {
        Log.d(LOG_TAG, "getTimestamp:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};

        // Returned as is when no row matches.
        long returnVal = -1;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        if(cursor.moveToFirst()) {
            returnVal = cursor.getLong(FanTable.Columns.TIMESTAMP.getColumnIndex());
        }
        cursor.close();
        close();

        return returnVal;
    }

    public synchronized void setReversible(String address, boolean reversible) {
        Log.d(LOG_TAG, "setReversible:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        boolean success = false;
        ContentValues values = new ContentValues();

        values.put(FanTable.Columns.REVERSIBLE.getColumnName(), reversible ? 1 : 0);

        open();
        // Success means exactly one row changed, so both an unknown address and duplicate rows log
        // false. The result is only logged, never returned.
        success = mDb.update(FanTable.NAME, values, whereClause, whereArgs) == 1;
        close();

        Log.i(LOG_TAG, "setReversible: Rreverse to: " + reversible + " " + success);
    }

    public synchronized boolean isReversable(String address) {
        Log.d(LOG_TAG, "isReversable:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        boolean isReversable = false;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        if(cursor.moveToFirst()) {
            // Only a stored 1 counts as reversible.
            isReversable = cursor.getInt(FanTable.Columns.REVERSIBLE.getColumnIndex()) == 1;
        }
        cursor.close();
        close();

        return isReversable;
    }

    public synchronized void setHasLight(String address, boolean hasLight) {
        Log.d(LOG_TAG, "setHasLight:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        boolean success = false;
        ContentValues values = new ContentValues();

        values.put(FanTable.Columns.HAS_LIGHT.getColumnName(), hasLight ? 1 : 0);

        open();
        // Same rule as setReversible: success requires exactly one updated row.
        success = mDb.update(FanTable.NAME, values, whereClause, whereArgs) == 1;
        close();

        Log.i(LOG_TAG, "has light to: " + hasLight + " " + success);
    }

    public synchronized boolean hasLight(String address) {
        Log.d(LOG_TAG, "hasLight:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        boolean hasLight = false;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        if(cursor.moveToFirst()) {
            hasLight = cursor.getInt(FanTable.Columns.HAS_LIGHT.getColumnIndex()) == 1;
        }
        cursor.close();
        close();

        return hasLight;
    }

    public synchronized boolean hasUplight(String address) {
        Log.d(LOG_TAG, "hasUplight:");

        String whereClause = FanTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        boolean hasUplight = false;

        open();
        Cursor cursor = mDb.query(FanTable.NAME, FanTable.columnsArray, whereClause, whereArgs, null, null, null);

        if(cursor.moveToFirst()) {
            // False when no row matches or the stored value is anything other than 1.
            hasUplight = cursor.getInt(FanTable.Columns.HAS_UPLIGHT.getColumnIndex()) == 1;
        }
        cursor.close();
        close();

        return hasUplight;
    }
}
