/*
 * Stores per-fan favorites in one SQLite table whose columns and create statement come from
 * FavTable. Each data method calls open() to put a writable handle in mDb, runs one insert, query,
 * update or delete, then calls close(). insert creates a row stamped with the current time and
 * notification id -1, setters then update rows matched by address, and most getters look rows up
 * by name. Reads turn cursor rows into FanVo objects by column ordinal, which lines up because the
 * projection is always columnsArray. Every data method except getName is synchronized on the
 * instance, so calls on one FavDAO do not interleave over the shared mDb field.
 */
package com.lorbevia.fansync.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorbevia.fansync.FanSync;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.vos.FanVo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DB class for handling favorite data
 */
public class FavDAO {
	
	public static final String LOG_TAG = "FavDAO";
    private static Object mWaitObj = new Object();

  	/**
  	 * Shared by every FavDAO; only its tracker is used, by insert and setName to report an
  	 * analytics event.
  	 */
  	private static FanSync mFanSync = new FanSync();
	
    /**
     * Helper obtained in the constructor; open() asks it for a writable database on every call.
     */
    private Database mDatabase;
    /**
     * Handle replaced by each open(); the data methods only touch it after calling open().
     */
    private SQLiteDatabase mDb;
    
    public static FavDAO INSTANCE;

    /**
     * Represents the table setup and SQL statements
     */
    public static class FavTable {
    	
    	public static final String LOG_TAG = "FavDAO$FavTable";
        public static final String NAME = "FavDAO$FavTable";
        /**
         * Used as the projection in every query, so cursor column i is the enum constant with
         * ordinal i and getColumnIndex() can index the cursor directly.
         */
        public static final String[] columnsArray = getNames(FavTable.Columns.class); 
        
        private static String[] getNames(Class<? extends Enum<?>> e) { 
        	Log.d(LOG_TAG, "getNames:");
        	// Arrays.toString yields "[ID, ADDRESS, ...]"; the regex drops the first and last
        	// character (the brackets) and the split leaves the names in declaration order.
        	return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", "); 
        }

        /**
         * Declaration order is the column order: reordering or inserting constants shifts every
         * ordinal and every index read from the cursor.
         */
        public static enum Columns implements ITableSchema {
        	ID,
            ADDRESS,
            NAME,
            UPLIGHT,
            DOWNLIGHT,
            TIMER,
            FANSPEED,
            FANTYPE,
            TIMESTAMP,
            NOTIFICATION_ID,
            SHOW_IN_NOTIFICATION_AREA;
            
            public String getColumnName() {
                return name();
            }

            /**
             * Valid as a cursor index only for cursors built with columnsArray as the projection.
             */
            public int getColumnIndex() {
                return ordinal();
            }
        }

        /**
         * ID is declared integer primary key and insert never supplies it, so SQLite assigns it.
         * ADDRESS, NAME and SHOW_IN_NOTIFICATION_AREA reject nulls; the other columns may be null.
         */
        public static String getCreateStatement() {
        	Log.d(LOG_TAG, "getCreateStatement:");
            return "create table " + NAME + " (" +
            		Columns.ID.getColumnName() + " integer primary key, " +
            		Columns.ADDRESS.getColumnName() + " text not null, " +
                    Columns.NAME.getColumnName() + " text not null, " +
                    Columns.UPLIGHT.getColumnName() + " integer null, " +
                    Columns.DOWNLIGHT.getColumnName() + " integer null, " +
                    Columns.TIMER.getColumnName() + " integer null, " +
                    Columns.FANSPEED.getColumnName() + " integer null, " +
                    Columns.FANTYPE.getColumnName() + " integer null, " +
                    Columns.TIMESTAMP.getColumnName() + " integer null, " +
                    Columns.NOTIFICATION_ID.getColumnName() + " integer null, " +
                    Columns.SHOW_IN_NOTIFICATION_AREA.getColumnName() + " integer not null " +
                    ");";
        }
    }

    /**
     * Takes no database handle yet; mDb stays null until the first open().
     */
    public FavDAO(Context context) {
        mDatabase = Database.getInstance(context);
    }

    /**
     * Called at the start of every data method, so mDb is refreshed before each use.
     */
    public void open() {
    	Log.d(LOG_TAG, "open:-----------------------------------------------------------------------");
        mDb = mDatabase.getWritableDatabase();
    }

    public void close() {}
    
    /**
     * Returns the new row id, or -1 if SQLite rejects the row; no check is made for an existing
     * row with the same name or address.
     */
    public synchronized long insert(String name, String address, int upLight, int downLight,
            int timer, int fanSpeed, int fanType, boolean showInNotificationArea) {
    	
    	Log.d(LOG_TAG, "insert:");
    	
    	 // Google Analytics
        Tracker t = FavDAO.mFanSync.tracker;
        // Sends a "Save" event in category "Add Fav" labelled with the favorite's name and value 1
        // before the row is written, so it is sent even if the insert then fails.
        t.setScreenName("AddFav");
     	// add name to google analytics
     	t.send(new HitBuilders.EventBuilder()
     		.setCategory("Add Fav")
     		.setAction("Save")
     	    .setLabel(name)
     	    .setValue(1)
     	    .build());

        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.NAME.getColumnName(), name);
        values.put(FavTable.Columns.UPLIGHT.getColumnName(), upLight);
        values.put(FavTable.Columns.DOWNLIGHT.getColumnName(), downLight);
        values.put(FavTable.Columns.TIMER.getColumnName(), timer);
        values.put(FavTable.Columns.FANSPEED.getColumnName(), fanSpeed);
        values.put(FavTable.Columns.FANTYPE.getColumnName(), fanType);
        // Wall-clock milliseconds; getAllFavoritesForNotificationAreaRemoval compares this against
        // the current time.
        values.put(FavTable.Columns.TIMESTAMP.getColumnName(), System.currentTimeMillis());
        // Stored as 1 or 0 because the notification queries match the value 1.
        values.put(FavTable.Columns.SHOW_IN_NOTIFICATION_AREA.getColumnName(),
                showInNotificationArea ? 1 : 0);
        // -1 marks a favorite with no notification yet: getAllFavoritesForNotificationArea keeps
        // only -1 rows and the removal query keeps only ids above -1.
        values.put(FavTable.Columns.NOTIFICATION_ID.getColumnName(), -1);
        
        open();
        long result = mDb.insert(FavTable.NAME, null, values);
        close();
        
        // Only a successful insert is logged.
        if(result != -1){
        	Log.i("fav", "Inserting address" + address + " name: " + name);
        }
	    return result;
    }

    /**
     * Builds one FanVo per row with this address, marked favorite and setup, and returns an empty
     * list when nothing matches.
     */
    public synchronized ArrayList<FanVo> getFor(String address){

    	Log.d(LOG_TAG, "getFor:");

    	ArrayList<FanVo> fanVoArrayList = new ArrayList<>();

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);
        
        // moveToFirst returns false on an empty result, which skips the loop and leaves the list
        // empty.
        if(cursor.moveToFirst()){
        	
            while(!cursor.isAfterLast()){
                String name = cursor.getString(FavTable.Columns.NAME.getColumnIndex());
                int fanSpeed = cursor.getInt(FavTable.Columns.FANSPEED.getColumnIndex());
                int upLight = cursor.getInt(FavTable.Columns.UPLIGHT.getColumnIndex());
                int downLight = cursor.getInt(FavTable.Columns.DOWNLIGHT.getColumnIndex());
                int timer = cursor.getInt(FavTable.Columns.TIMER.getColumnIndex());
                int fanType = cursor.getInt(FavTable.Columns.FANTYPE.getColumnIndex());
                long timestamp = cursor.getLong(FavTable.Columns.TIMESTAMP.getColumnIndex());
                FanVo fanVo = new FanVo(address);
                fanVo.setIsFavorite(true);
                fanVo.setName(name);

                // Narrowing to byte keeps the low 8 bits, so a stored 300 is passed to fromByte as
                // 44.
                byte fanSpeedByte = (byte) fanSpeed;
                // If fromByte throws, the stack trace is printed, the FanVo keeps whatever speed
                // it had, and the row is still added.
                try{
                    fanVo.setFanSpeed(FanSpeed.fromByte(fanSpeedByte));
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Intensities are stored as int and narrowed here, so 200 becomes -56 as a Java
                // byte.
                fanVo.setUplightIntensity((byte) upLight);
                fanVo.setDownLightIntensity((byte) downLight);
                fanVo.setMinutesRemaining(timer);
                // Unlike the speed, an exception from FanType.fromByte is not caught and ends the
                // whole call.
                fanVo.setFanType(FanType.fromByte((byte) fanType));
                fanVo.setLastUpdateTime(timestamp);
                // getFanForName and the removal query set neither this flag nor the last update
                // time.
                fanVo.setIsSetup(true);

                fanVoArrayList.add(fanVo);

                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return fanVoArrayList;
    }

    /**
     * Deletes every row with this name; the row count from SQLite is discarded.
     */
    public synchronized void delete(String name){

        Log.d(LOG_TAG, "delete:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        mDb.delete(FavTable.NAME, where, whereArgs);
        close();
    }
    
    /**
     * Returns null when no row has this name; if several do, only the first row the cursor returns
     * is used.
     */
    public synchronized FanVo getFanForName(String name){
    	   	
    	Log.d(LOG_TAG, "getFanForName:");
    	
        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};

        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);
        
        FanVo fanVo = null;       
        if(cursor.moveToFirst())
        {         
        	String address = cursor.getString(FavTable.Columns.ADDRESS.getColumnIndex());	
            int fanSpeed = cursor.getInt(FavTable.Columns.FANSPEED.getColumnIndex());
            int upLight = cursor.getInt(FavTable.Columns.UPLIGHT.getColumnIndex());
            int downLight = cursor.getInt(FavTable.Columns.DOWNLIGHT.getColumnIndex());
            int timer = cursor.getInt(FavTable.Columns.TIMER.getColumnIndex());
            int fanType = cursor.getInt(FavTable.Columns.FANTYPE.getColumnIndex());
        	// The name is taken from the argument rather than read from the row.
        	fanVo = new FanVo(address);
            fanVo.setIsFavorite(true);
            fanVo.setName(name);

            byte fanSpeedByte = (byte) fanSpeed;
            try{
                fanVo.setFanSpeed(FanSpeed.fromByte(fanSpeedByte));
            }catch(Exception e){
                e.printStackTrace();
            }

            fanVo.setUplightIntensity((byte) upLight);
            fanVo.setDownLightIntensity((byte) downLight);
            fanVo.setMinutesRemaining(timer);
            fanVo.setFanType(FanType.fromByte((byte) fanType));
        }
        cursor.close();       
        close();

        return fanVo;
    }

    /**
     * Selects favorites flagged for the notification area that already hold a notification id (0
     * or above) and were last stamped more than 10000 ms ago.
     */
    public synchronized ArrayList<FanVo> getAllFavoritesForNotificationAreaRemoval(){
    	
        Log.d(LOG_TAG, "RRRRRRRRRRRR getAllFavoritesForNotificationAreaRemoval:");

        ArrayList<FanVo> fanVoArrayList = new ArrayList<>();
        String where = FavTable.Columns.SHOW_IN_NOTIFICATION_AREA.getColumnName() + "=?;";
        String[] whereArgs = {"1"};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        if(cursor.moveToFirst()){  
        	
            while(!cursor.isAfterLast())
            {
                String name = cursor.getString(FavTable.Columns.NAME.getColumnIndex());
                String address = cursor.getString(FavTable.Columns.ADDRESS.getColumnIndex());
                int fanSpeed = cursor.getInt(FavTable.Columns.FANSPEED.getColumnIndex());
                int upLight = cursor.getInt(FavTable.Columns.UPLIGHT.getColumnIndex());
                int downLight = cursor.getInt(FavTable.Columns.DOWNLIGHT.getColumnIndex());
                int timer = cursor.getInt(FavTable.Columns.TIMER.getColumnIndex());
                int fanType = cursor.getInt(FavTable.Columns.FANTYPE.getColumnIndex());
                long timestamp = cursor.getLong(FavTable.Columns.TIMESTAMP.getColumnIndex());
                // Copied into the FanVo below so the caller can tell which notification belongs to
                // each favorite.
                Integer notificationId = cursor.getInt(FavTable.Columns.NOTIFICATION_ID.getColumnIndex());
                FanVo fanVo = new FanVo(address);
                fanVo.setIsFavorite(true);
                fanVo.setName(name);

                byte fanSpeedByte = (byte) fanSpeed;
                try{
                    fanVo.setFanSpeed(FanSpeed.fromByte(fanSpeedByte));
                }catch(Exception e){
                    e.printStackTrace();
                }

                fanVo.setUplightIntensity((byte) upLight);
                fanVo.setDownLightIntensity((byte) downLight);
                fanVo.setMinutesRemaining(timer);
                fanVo.setFanType(FanType.fromByte((byte) fanType));
                fanVo.setNotificationId(notificationId);
                
                // Example: a row stamped 12000 ms ago with id 3 is returned; the same row stamped
                // 5000 ms ago, or one with id -1, is skipped.
                if(notificationId > -1 && ((System.currentTimeMillis() - timestamp) > 10000)){
                	fanVoArrayList.add(fanVo);
                }
                
                cursor.moveToNext();
            }
        }
        cursor.close();        
        close();

        return fanVoArrayList;
    }
    
    /**
     * Selects favorites flagged for the notification area that still hold the -1 notification id
     * written by insert.
     */
    public synchronized ArrayList<FanVo> getAllFavoritesForNotificationArea(){
    	
        Log.d(LOG_TAG, "getAllFavoritesForNotifiactionArea:");
        
        ArrayList<FanVo> fanVoArrayList = new ArrayList<>();
        String where = FavTable.Columns.SHOW_IN_NOTIFICATION_AREA.getColumnName() + "=?;";
        String[] whereArgs = {"1"};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);
        
        if(cursor.moveToFirst()){     
        	
            while(!cursor.isAfterLast())
            {
                String name = cursor.getString(FavTable.Columns.NAME.getColumnIndex());
                String address = cursor.getString(FavTable.Columns.ADDRESS.getColumnIndex());
                int fanSpeed = cursor.getInt(FavTable.Columns.FANSPEED.getColumnIndex());
                int upLight = cursor.getInt(FavTable.Columns.UPLIGHT.getColumnIndex());
                int downLight = cursor.getInt(FavTable.Columns.DOWNLIGHT.getColumnIndex());
                int timer = cursor.getInt(FavTable.Columns.TIMER.getColumnIndex());
                int fanType = cursor.getInt(FavTable.Columns.FANTYPE.getColumnIndex());
                long timestamp = cursor.getLong(FavTable.Columns.TIMESTAMP.getColumnIndex());
                Integer notificationId = cursor.getInt(FavTable.Columns.NOTIFICATION_ID.getColumnIndex());
                
                FanVo fanVo = new FanVo(address);
                fanVo.setIsFavorite(true);
                fanVo.setName(name);

                byte fanSpeedByte = (byte) fanSpeed;
                try{
                    fanVo.setFanSpeed(FanSpeed.fromByte(fanSpeedByte));
                }catch(Exception e){
                    e.printStackTrace();
                }

                fanVo.setUplightIntensity((byte) upLight);
                fanVo.setDownLightIntensity((byte) downLight);
                fanVo.setMinutesRemaining(timer);
                fanVo.setFanType(FanType.fromByte((byte) fanType));
                fanVo.setLastUpdateTime(timestamp);
                fanVo.setIsSetup(true);
                
                // Only add favorites that aren't in the notification
                if(notificationId == -1){
                	fanVoArrayList.add(fanVo);
                }
                
                cursor.moveToNext();
            }
        }
        cursor.close();      
        close();

        return fanVoArrayList;
    }

    /**
     * True only when the first row with this name stores exactly 1; a missing name gives false.
     */
    public synchronized boolean showInNotificationArea(String name){

        Log.d(LOG_TAG, "showInNotificationArea:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        int result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getInt(FavTable.Columns.SHOW_IN_NOTIFICATION_AREA.getColumnIndex());
        }
        cursor.close();
        close();

        return result == 1;
    }
    
    /**
     * Renames every row with this address and returns the number of rows changed, 0 when the
     * address is absent; it sends the same analytics event as insert.
     */
    public synchronized long setName(String address, String name){
    	Log.d(LOG_TAG, "setName:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};

        // Google Analytics
        Tracker t = FavDAO.mFanSync.tracker;
        t.setScreenName("AddFav");
     	// add name to google analytics
     	t.send(new HitBuilders.EventBuilder()
     		.setCategory("Add Fav")
     		.setAction("Save")
     	    .setLabel(name)
     	    .setValue(1)
     	    .build());
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.NAME.getColumnName(), name);
        
        open();
        // Only ADDRESS and NAME are written; ADDRESS gets the value it is matched on, so it does
        // not change.
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();
       
        return result;
    }
    
    /**
     * Returns the name of the first row with this address, or null when there is none.
     */
    public String getName(String address){
    
    	Log.d(LOG_TAG, "getName:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        String result = null;
        if(cursor.moveToFirst()){
            result = cursor.getString(FavTable.Columns.NAME.getColumnIndex());
        }
        cursor.close();  
        close();
        
        return result;
    }

    /**
     * Writes the speed's value to every row with this address and returns the count of rows
     * changed; a null fanSpeed throws before the database is opened.
     */
    public synchronized long setFanSpeed(String address, FanSpeed fanSpeed){

        Log.d(LOG_TAG, "setFanSpeed:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.FANSPEED.getColumnName(), fanSpeed.getValue());
        
        open();
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();
        
        return result;
    }

    /**
     * Reads by name, not by address as setFanSpeed writes.
     */
    public synchronized FanSpeed getFanSpeed(String name){

        Log.d(LOG_TAG, "getFanSpeed:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};

        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        // Stays 0 when no row has this name, and that 0 is then passed to fromByte.
        int result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getInt(FavTable.Columns.FANSPEED.getColumnIndex());
        }
        cursor.close();
        close();

        byte fanSpeedByte = (byte) result;

        // Returns OFF when the stored value has no matching FanSpeed, after logging the exception
        // message.
        try {
            return FanSpeed.fromByte(fanSpeedByte);
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
            return FanSpeed.OFF;
        }
    }
    
    /**
     * Updates every row with this address; returns the number of rows changed.
     */
    public synchronized long setUplight(String address, int uplight){

        Log.d(LOG_TAG, "setUplight:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.UPLIGHT.getColumnName(), uplight);
        
        open();
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();
        
        return result;
    }
    
    /**
     * Returns 0 when no row has this name; the stored int is returned without narrowing to byte.
     */
    public synchronized int getUplight(String name){

        Log.d(LOG_TAG, "getUplight:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        int result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getInt(FavTable.Columns.UPLIGHT.getColumnIndex());
        }
        cursor.close();    
        close();
        
        return result;
    }
    
    /**
     * Updates every row with this address; returns the number of rows changed.
     */
    public synchronized long setDownlight(String address, int downlight){

        Log.d(LOG_TAG, "setDownlight:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.DOWNLIGHT.getColumnName(), downlight);
        
        open();
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();
        
        return result;
    }
    
    /**
     * Returns 0 when no row has this name.
     */
    public synchronized int getDownlight(String name){
    
    	Log.d(LOG_TAG, "getDownlight:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        int result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getInt(FavTable.Columns.DOWNLIGHT.getColumnIndex());
        }
        cursor.close();   
        close();
        
        return result;
    }
    
    /**
     * Updates every row with this address; returns the number of rows changed.
     */
    public synchronized long setTimer(String address, int timer){

        Log.d(LOG_TAG, "setTimer:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.TIMER.getColumnName(), timer);
        
        open();
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();
        
        return result;
    }
    
    /**
     * Returns 0 when no row has this name.
     */
    public synchronized int getTimer(String name){

        Log.d(LOG_TAG, "getTimer:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        int result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getInt(FavTable.Columns.TIMER.getColumnIndex());
        }
        cursor.close();   
        close();
        
        return result;
    }
    
    /**
     * The removal query measures its 10000 ms age against this value, so a fresh stamp keeps a
     * favorite out of that list for that long.
     */
    public synchronized long updateTimestamp(String address, long timestamp){

        Log.d(LOG_TAG, "updateTimestamp:");

        String where = FavTable.Columns.ADDRESS.getColumnName() + "=?;";
        String[] whereArgs = {address};
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.ADDRESS.getColumnName(), address);
        values.put(FavTable.Columns.TIMESTAMP.getColumnName(), timestamp);
        
        open();
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();
        
        return result;
    }

    /**
     * Returns 0 when no row has this name.
     */
    public synchronized long getTimestamp(String name){

        Log.d(LOG_TAG, "getTimestamp:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        long result = 0L;
        if(cursor.moveToFirst()){
            result = cursor.getLong(FavTable.Columns.TIMESTAMP.getColumnIndex());
        }
        cursor.close();
        close();
        
        return result;
    }
   
    /**
     * Matched by name, unlike the other setters; storing -1 again puts the favorite back in
     * getAllFavoritesForNotificationArea.
     */
    public synchronized long setNotificationId(String name, int notificationId){

        Log.d(LOG_TAG, "setNotificationId:");

        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        ContentValues values = new ContentValues();
        values.put(FavTable.Columns.NAME.getColumnName(), name);
        values.put(FavTable.Columns.NOTIFICATION_ID.getColumnName(), notificationId);
        
        open();
        long result = mDb.update(FavTable.NAME, values, where, whereArgs);
        close();

        return result;
    }
    
    public synchronized Integer getNotificationId(String name){
    	
        Log.d(LOG_TAG, "getNotificationId:");
        
        String where = FavTable.Columns.NAME.getColumnName() + "=?;";
        String[] whereArgs = {name};
        
        open();
        Cursor cursor = mDb.query(FavTable.NAME, FavTable.columnsArray, where, whereArgs, null, null, null);

        // Stays 0 when no row has this name, not the -1 that insert stores.
        Integer result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getInt(FavTable.Columns.NOTIFICATION_ID.getColumnIndex());
        }
        cursor.close();
        close();

        return result;
    }
}
