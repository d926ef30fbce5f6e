/*
 * Stores app-lock data in a SQLite database with three tables: every listed app with its lock
 * flag, a second table of packages tracked as locked, and a list of blocked websites. initDB
 * creates one shared instance and getDBAdapterInstance returns it. Callers then wrap each batch of
 * queries in writeOpen or readOpen followed by close, which reference-count the single myDataBase
 * handle that every query method uses. Query methods assume an open call has already happened,
 * since myDataBase stays null until then. The lock update methods write to both the app table and
 * the lock table.
 */
package com.dorranor.appBlock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class AppLockDbHelper extends SQLiteOpenHelper {

    public static String DB_NAME = "applock_database";

    private static String TAG = "AppLockDbHelper";
    /**
     * Process-wide singleton set by initDB. writeOpen and readOpen open the database through this
     * field rather than through this, so they need initDB to have run first.
     */
    private static AppLockDbHelper mDBConnection;
    public SQLiteDatabase myDataBase;
    /**
     * Counts open calls not yet matched by close. The database is opened when the count goes from
     * 0 to 1 and closed when it returns to 0.
     */
    private int openCounter = 0;

    private String AllAppTableName="AllAppTable";
    /**
     * isLock holds 1 or 0, and icon holds the app icon already converted to a string.
     */
    private String APP_LOCK_TABLE = "create table "+AllAppTableName+
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "packageName TEXT, title TEXT, icon TEXT, " +
            "isLock INTEGER)";

    private String AllAppLockUnlockTableName="AllAppLockUnlockTable";
    /**
     * updateLockUnlockTable inserts a row here when a package is locked and deletes its rows when
     * it is unlocked.
     */
    private String APP_UNLOCK_TABLE = "create table "+AllAppLockUnlockTableName+
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "packageName TEXT, " +
            "isLock INTEGER)";


    private String AllWebsiteBlockTable="AllWebsiteBlockTable";

    private String APP_WEBSITE_BLOCK_TABLE = "create table "+AllWebsiteBlockTable+
            " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Id TEXT," +
            "websiteName TEXT)";

    public AppLockDbHelper(Context context) {
        // This is schema version 1; raising the version runs onUpgrade, which drops every table.
        super(context, DB_NAME, null, 1);
    }

    /**
     * Only the first call creates the helper; later calls keep that first context, even if they
     * pass a different one.
     */
    public static synchronized void initDB(Context context) {
        if (mDBConnection == null) {
            mDBConnection = new AppLockDbHelper(context);
        }
    }

    /**
     * Throws IllegalStateException until initDB has run.
     */
    public static synchronized AppLockDbHelper getDBAdapterInstance() {
        if (mDBConnection == null) {
            throw new IllegalStateException(AppLockDbHelper.class.getSimpleName() + " is not initialized, call initDB(..) method first.");
        }
        return mDBConnection;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(APP_LOCK_TABLE);
        db.execSQL(APP_UNLOCK_TABLE);
        db.execSQL(APP_WEBSITE_BLOCK_TABLE);
    }

    /**
     * Drops all three tables and recreates them, so every stored app, lock state and blocked
     * website is lost on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + AllAppTableName);
        db.execSQL("DROP TABLE IF EXISTS " + AllAppLockUnlockTableName);
        db.execSQL("DROP TABLE IF EXISTS " + AllWebsiteBlockTable);
        onCreate(db);
    }

    /**
     * Only the first open in a session calls getWritableDatabase. Nested opens reuse the handle
     * already held, so if readOpen came first, later writes go through the handle it obtained.
     */
    public synchronized void writeOpen() {
        openCounter++;
        if (openCounter == 1) {
            Log.i(TAG, "new write open");
            myDataBase = mDBConnection.getWritableDatabase();
        } else {
            Log.i(TAG, "old write open");
        }
    }

    /**
     * Counts the same way as writeOpen: whichever open call comes first decides which handle the
     * nested calls share.
     */
    public synchronized void readOpen() {
        openCounter++;
        if (openCounter == 1) {
            Log.i(TAG, "new read open");
            myDataBase = mDBConnection.getReadableDatabase();
        } else {
            Log.i(TAG, "old read open");
        }
    }

    @Override
    public synchronized void close() {
        openCounter--;
        if (openCounter == 0) {
            Log.i(TAG, "closing db");
            myDataBase.close();
        } else {
            Log.i(TAG, "not closing db. Open connections: " + openCounter);
        }
    }

    /**
     * Inserts one row per item with no transaction. SQLiteDatabase.insert reports a failed row by
     * returning -1 instead of throwing, so the loop continues past it.
     */
    public void insertAppItems(ArrayList<AppLock> allAppsItemList) {
        for (AppLock appLock : allAppsItemList) {
            ContentValues values = new ContentValues();
            values.put("packageName", appLock.getPackageName());
            values.put("title", appLock.getTitle());
            values.put("icon", appLock.getIcon());
            values.put("isLock", appLock.isAppLock() ? 1 : 0);
            myDataBase.insert(AllAppTableName, null, values);
        }
    }
    
    /**
     * Uses insertOrThrow, so a failing row stops the loop with an exception, and rows already
     * inserted stay in the table.
     */
    public void insertWebsites(ArrayList<WebSiteBlock> websiteDataList) {
        for (WebSiteBlock appLock : websiteDataList) {
            ContentValues values = new ContentValues();

            values.put("Id", appLock.getId());
            values.put("websiteName", appLock.getName());
            myDataBase.insertOrThrow(AllWebsiteBlockTable, null, values);
        }
    }
    
    /**
     * On a query error the exception is printed and the rows read so far are returned; the finally
     * block closes the cursor in every case.
     */
    public ArrayList<WebSiteBlock> getAllWebsiteList() {
        Cursor aCursor = null;
        ArrayList<WebSiteBlock> websiteDataArrayList = new ArrayList<>();
        try {
            aCursor = myDataBase.rawQuery("SELECT * FROM " +  AllWebsiteBlockTable, null);
            while (aCursor.moveToNext()) {
                WebSiteBlock webSiteBlock=new WebSiteBlock();
                webSiteBlock.setId(aCursor.getString(aCursor.getColumnIndex("Id")));
                webSiteBlock.setName(aCursor.getString(aCursor.getColumnIndex("websiteName")));

                websiteDataArrayList.add(webSiteBlock);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (aCursor != null)
                aCursor.close();
        }
        return websiteDataArrayList;
    }

    public void deleteWebsites() {
        myDataBase.delete(AllWebsiteBlockTable, null,null);
    }

    /**
     * Counts rows by running a full select and reading the cursor's count. An error returns 0,
     * which the home screen treats as an empty table, so it scans installed apps again.
     */
    public int getAppsCount() {
        Cursor aCursor = null;
        try {
            aCursor = myDataBase.rawQuery("SELECT * FROM " +  AllAppTableName, null);
            return aCursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (aCursor != null)
                aCursor.close();
        }
        return 0;
    }

    /**
     * Returns only rows whose flag matches isLocked, sorted by title without regard to case; for
     * example, false yields the unlocked apps shown on the home list.
     */
    public ArrayList<AppLock> getAllAppItems(boolean isLocked) {
        Cursor aCursor = null;
        ArrayList<AppLock> allAppsItemList = new ArrayList<>();
        try {
            aCursor = myDataBase.rawQuery("SELECT * FROM " + AllAppTableName + " WHERE isLock =" + (isLocked ? "1" : "0") + " ORDER BY title COLLATE NOCASE ASC ", null);
            while (aCursor.moveToNext()) {
                AppLock item = new AppLock();
                item.setPackageName(aCursor.getString(aCursor.getColumnIndex("packageName")));
                item.setTitle(aCursor.getString(aCursor.getColumnIndex("title")));
                item.setIcon(aCursor.getString(aCursor.getColumnIndex("icon")));
                int isLock = aCursor.getInt(aCursor.getColumnIndex("isLock"));
                item.setAppLock(isLock == 1);
                allAppsItemList.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (aCursor != null)
                aCursor.close();
        }
        return allAppsItemList;
    }

    /**
     * Updates every app row with this package name, then adds or removes its lock-table row. Any
     * exception from either step is printed and swallowed.
     */
    public void updateAppLockCheckedStatus(String packageName, boolean isLock) {
        try {
            ContentValues itemValues = new ContentValues();
            itemValues.put("isLock", isLock ? 1 : 0);
            myDataBase.update(AllAppTableName, itemValues, "packageName = ?",
                    new String[]{packageName});

            updateLockUnlockTable(packageName,isLock);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Locking inserts a new row with isLock set to 1; unlocking deletes every row for the package.
     */
    private void updateLockUnlockTable(String packageName,boolean isLocked){
        if (isLocked) {
            ContentValues values = new ContentValues();
            values.put("packageName", packageName);
            values.put("isLock", 1);
            myDataBase.insert(AllAppLockUnlockTableName, null, values);
        } else {
            myDataBase.delete(AllAppLockUnlockTableName, "packageName = ? ", new String[]{packageName});
        }
    }

    /**
     * Unlike updateAppLockCheckedStatus, this only changes isLock on lock-table rows that already
     * exist, so a package with no row there still has none afterwards.
     */
    public void updateAppLockStatusFromService(String packageName, boolean isLock) {
        try {
            ContentValues itemValues = new ContentValues();
            itemValues.put("isLock", isLock ? 1 : 0);
            myDataBase.update(AllAppTableName, itemValues, "packageName = ?", new String[]{packageName});

            updateLockUnlockTableStatus(packageName,isLock);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both branches run the same update and differ only in writing 1 or 0.
     */
    public void updateLockUnlockTableStatus(String packageName,boolean isLocked){
        if (isLocked) {
            ContentValues values = new ContentValues();
            values.put("isLock", 1);
            myDataBase.update(AllAppLockUnlockTableName,values,"packageName = ?",new String[]{packageName});
        } else {
            ContentValues values = new ContentValues();
            values.put("isLock", 0);
            myDataBase.update(AllAppLockUnlockTableName,values,"packageName = ?",new String[]{packageName});
        }
    }

    public ArrayList<String> getAllLockedPackages() {
        Cursor aCursor = null;
        ArrayList<String> packageList = new ArrayList<>();
        try {
            // The text '1' matches rows stored as the integer 1 because SQLite applies the
            // column's INTEGER affinity before comparing.
            aCursor = myDataBase.rawQuery("SELECT packageName FROM " + AllAppTableName + " WHERE isLock = '1' ORDER BY title COLLATE NOCASE ASC", null);
            while (aCursor.moveToNext()) {
                packageList.add(aCursor.getString(aCursor.getColumnIndex("packageName")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (aCursor != null)
                aCursor.close();
        }
        return packageList;
    }
    
    public ArrayList<String> getAllUnlockedApps() {
        Cursor aCursor = null;
        ArrayList<String> packageList = new ArrayList<>();
        try {
            // Returns every package name in the lock table whatever its isLock value, with no
            // ORDER BY.
            aCursor = myDataBase.rawQuery("SELECT packageName FROM " + AllAppLockUnlockTableName, null);
            while (aCursor.moveToNext()) {
                packageList.add(aCursor.getString(aCursor.getColumnIndex("packageName")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (aCursor != null)
                aCursor.close();
        }
        return packageList;
    }



}
