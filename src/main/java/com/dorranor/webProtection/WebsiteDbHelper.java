/*
 * Process-wide SQLite helper for a table of website URLs. initDB creates the single instance, and
 * getDBAdapterInstance returns it or throws if initDB has not been called yet. readOpen, writeOpen
 * and close share one open counter, so nested callers reuse one connection and it is closed only
 * when the last caller closes. getWebsitesList brackets its query with such a pair.
 */
package com.dorranor.webProtection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class WebsiteDbHelper extends SQLiteOpenHelper {

    private static String TAG = "WebsiteDbHelper";
    private static WebsiteDbHelper mDBConnection;

    public static String DB_NAME = "website_database";
    public SQLiteDatabase myDataBase;

    private String websiteListTableName = "website_list";

    /**
     * Column index 1 is url, which is what getWebsitesList reads.
     */
    String WEBSITE_LIST_TABLE = "create table " + websiteListTableName + "(_id INTEGER PRIMARY KEY, url text)";
    private static String DB_PATH;

    /**
     * Counts readOpen/writeOpen calls not yet matched by close: the shared connection is opened
     * when this reaches 1 and closed when it returns to 0.
     */
    private int openCounter = 0;

    public WebsiteDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
        DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
    }

    public static synchronized void initDB(Context context) {
        if (mDBConnection == null) {
            mDBConnection = new WebsiteDbHelper(context);
        }
    }

    public static synchronized WebsiteDbHelper getDBAdapterInstance(Context context) {
        if (mDBConnection == null) {
            throw new IllegalStateException(WebsiteDbHelper.class.getSimpleName()
                    + " is not initialized, call initDB(..) method first.");
        }
        return mDBConnection;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WEBSITE_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public synchronized SQLiteDatabase writeOpen() {
        openCounter++;
        // Only the first opener actually opens a connection; later callers, read or write, get
        // whatever connection that first call opened.
        if (openCounter == 1) {
            // Opening new database
            Log.i(TAG, "new write open");
            // Goes through the singleton mDBConnection, so initDB must have run first.
            myDataBase = mDBConnection.getWritableDatabase();
        } else {
            Log.i(TAG, "old write open");
        }
        return myDataBase;
    }

    public synchronized SQLiteDatabase readOpen() {
        openCounter++;
        if (openCounter == 1) {
            // Opening new database
            Log.i(TAG, "new read open");
            myDataBase = mDBConnection.getReadableDatabase();
        } else {
            Log.i(TAG, "old read open");
        }
        return myDataBase;
    }

    @Override
    public synchronized void close() {
        // Example: two readOpen calls bring the counter to 2; the first close leaves 1 and the
        // database open, and the second close reaches 0 and closes it.
        openCounter--;
        if (openCounter == 0) {
            // Closing database
            Log.i(TAG, "closing db");
            myDataBase.close();

        } else {
            Log.i(TAG, "not closing db. Open connections: " + openCounter);
        }
    }

    private void openDatabase() {
        String dbPath = DB_PATH + DB_NAME;
        try {
            myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getWebsitesList() {
        readOpen();
        ArrayList<String> websitesList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // "Select *" returns _id then url, so getString(1) reads the url.
            cursor = myDataBase.rawQuery("Select * from " + websiteListTableName, null);
            while (cursor.moveToNext()) {
                websitesList.add(cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                Log.d(TAG, "cursor size : " + cursor.getCount());
                cursor.close();
            }
            // Calling close in finally matches the readOpen above even if the query throws; in
            // that case the list keeps whatever rows were read before the error.
            close();
        }
        return websitesList;
    }

}
