/*
 * Opens the notifications SQLite database through SQLiteOpenHelper, which calls onCreate when it
 * first opens the database and finds no file yet. onCreate builds the single notifications table
 * from CREATE_NOTIFICATIONS_TABLE.
 */
package org.cyvotix.android.cyvotix.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Helper extends SQLiteOpenHelper {

    private static final String TAG = "CyvoTixDbHelper";

    public static final String DATABASE_NAME = "cyvotix_notifications.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, not onCreate, for an existing
     * database file.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NOTIFICATIONS = "notifications";

    public static final String COL_NOTIF_ID = "notification_id";
    public static final String COL_NOTIF_TIMESTAMP = "timestamp";
    public static final String COL_NOTIF_IS_READ = "is_read";
    public static final String COL_NOTIF_PAYLOAD = "payload";

    /**
     * Each row gets an auto-incremented id that SQLite never reuses, a required integer timestamp,
     * an is_read flag that defaults to 0 when an insert omits it, and an optional text payload.
     */
    public static final String CREATE_NOTIFICATIONS_TABLE =
            String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL DEFAULT 0, %s TEXT)",
                    TABLE_NOTIFICATIONS,
                    COL_NOTIF_ID,
                    COL_NOTIF_TIMESTAMP,
                    COL_NOTIF_IS_READ,
                    COL_NOTIF_PAYLOAD);

    public Helper(Context context) {
        // The null factory means default cursors are used; the file is opened or created only on
        // the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate: Creating database tables.");
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
        Log.i(TAG, "onCreate: Notifications table (hybrid) created in " + DATABASE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "onUpgrade: Upgrading database " + DATABASE_NAME + " from version " + oldVersion + " to " + newVersion);
    }
}
