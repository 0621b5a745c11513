/*
 * Keeps notifications in the SQLite table "notifications", one row per notification holding a
 * timestamp, a 0/1 read flag and the NotificationItem payload serialized to JSON with Gson. Reads
 * go back through cursorToStoredNotification, which rebuilds a StoredNotification from the four
 * columns and swaps in a placeholder payload when the JSON cannot be parsed. Each public method
 * catches its own exceptions, logs them and returns a neutral value (-1, null, an empty or partial
 * list, or 0) instead of throwing, so callers have to check return values. Cursors are closed in
 * finally blocks, while database handles from the Helper are left open.
 */
package org.cyvotix.android.cyvotix.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.model.NotificationItem;
import org.cyvotix.android.cyvotix.model.StoredNotification;

public class NotificationStore {

    private static final String TAG = "NotificationStore";
    /**
     * Source of every database handle used here; read methods ask it for a readable handle and
     * write methods for a writable one.
     */
    private Helper dbHelper;
    private Gson gson;

    /**
     * The Gson instance chosen here serializes in addNotification and parses in
     * cursorToStoredNotification, so both directions map NotificationItem fields the same way.
     */
    public NotificationStore(Context context) {
        dbHelper = new Helper(context);
        if (App.GSON != null) {
            gson = App.GSON; // Use the shared, configured Gson instance
        } else {
            gson = new Gson(); // Fallback, though ideally App.GSON is always set.
            Log.w(TAG, "App.GSON is null, created a new Gson instance for NotificationStore.");
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails or anything before it throws, such as
     * getting the database or serializing the payload; isRead is stored as 1 or 0.
     */
    public long addNotification(long timestamp, boolean isRead, NotificationItem payload) {
        SQLiteDatabase db = null;
        long newRowId = -1;
        try {
            db = dbHelper.getWritableDatabase();
            String payloadJson = gson.toJson(payload);

            ContentValues values = new ContentValues();
            values.put("timestamp", timestamp);
            values.put("is_read", isRead ? 1 : 0);
            values.put("payload", payloadJson);

            newRowId = db.insert("notifications", null, values);
            if (newRowId != -1) {
                Log.d(TAG, "Added notification. DB ID: " + newRowId + ", Timestamp: " + timestamp);
            } else {
                Log.e(TAG, "Failed to add notification. Timestamp: " + timestamp);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding notification", e);
        }
        // The database connection is left open; it is managed by the SQLiteOpenHelper.
        return newRowId;
    }

    /**
     * The id is bound as a string parameter and the query is limited to "1" row, so at most one
     * notification comes back; null means either that no row has this id or that an error was
     * logged, and callers cannot tell which.
     */
    public StoredNotification getStoredNotification(int dbId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StoredNotification storedNotification = null;
        try {
            db = dbHelper.getReadableDatabase();
            String selection = "notification_id=?";
            String[] selectionArgs = { String.valueOf(dbId) };
            String[] columns = {
                "notification_id",
                "timestamp",
                "is_read",
                "payload"
            };

            cursor = db.query("notifications", columns, selection, selectionArgs, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                storedNotification = cursorToStoredNotification(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting stored notification with DB ID: " + dbId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return storedNotification;
    }

    /**
     * Never returns null; if an exception occurs part way through the cursor, the rows read so far
     * are still returned.
     */
    public List<StoredNotification> getAllStoredNotifications() {
        List<StoredNotification> notifications = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            String[] columns = {
                "notification_id",
                "timestamp",
                "is_read",
                "payload"
            };
            // Sort by timestamp descending (newest first)
            cursor = db.query("notifications", columns, null, null, null, null, "timestamp DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    notifications.add(cursorToStoredNotification(cursor));
                } while (cursor.moveToNext());
            }
            Log.d(TAG, "Retrieved " + notifications.size() + " notifications.");
        } catch (Exception e) {
            Log.e(TAG, "Error getting all stored notifications", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Returns the number of rows changed, which is 0 both when no row has this id and when an
     * error was caught.
     */
    public int updateReadStatus(int dbId, boolean isRead) {
        SQLiteDatabase db = null;
        int rowsAffected = 0;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_read", isRead ? 1 : 0);

            String selection = "notification_id=?";
            String[] selectionArgs = { String.valueOf(dbId) };

            rowsAffected = db.update("notifications", values, selection, selectionArgs);
            Log.d(TAG, "Updated read status for DB ID: " + dbId + " to " + isRead + ". Rows affected: " + rowsAffected);
        } catch (Exception e) {
            Log.e(TAG, "Error updating read status for DB ID: " + dbId, e);
        }
        return rowsAffected;
    }

    /**
     * Returns the number of rows removed; 0 covers both a missing id and a caught error.
     */
    public int deleteNotification(int dbId) {
        SQLiteDatabase db = null;
        int rowsDeleted = 0;
        try {
            db = dbHelper.getWritableDatabase();
            String selection = "notification_id=?";
            String[] selectionArgs = { String.valueOf(dbId) };
            rowsDeleted = db.delete("notifications", selection, selectionArgs);
            Log.d(TAG, "Deleted notification with DB ID: " + dbId + ". Rows affected: " + rowsDeleted);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting notification with DB ID: " + dbId, e);
        }
        return rowsDeleted;
    }

    /**
     * Returns the count removed, 0 for an empty table or after a logged error.
     */
    public int deleteAllNotifications() {
        SQLiteDatabase db = null;
        int rowsDeleted = 0;
        try {
            db = dbHelper.getWritableDatabase();
            // To delete all rows, pass null for the WHERE clause
            rowsDeleted = db.delete("notifications", null, null);
            Log.d(TAG, "Deleted all notifications. Rows affected: " + rowsDeleted);

        } catch (Exception e) {
            Log.e(TAG, "Error deleting all notifications", e);
        }
        return rowsDeleted;
    }

    /**
     * Columns are looked up by name with getColumnIndexOrThrow, so any query feeding this method
     * must select all four columns; is_read is read as true only when it holds exactly 1, so any
     * other stored number reads as unread.
     */
    private StoredNotification cursorToStoredNotification(Cursor cursor) {
        int dbId = cursor.getInt(cursor.getColumnIndexOrThrow("notification_id"));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        boolean isRead = cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 1;
        String payloadJson = cursor.getString(cursor.getColumnIndexOrThrow("payload"));

        NotificationItem payload = null;
        try {
            payload = gson.fromJson(payloadJson, NotificationItem.class);
        } catch (Exception e) {
            Log.e(TAG, "Error deserializing payload for notification DB ID: " + dbId, e);
        }
        if (payload == null) { // Parsing failed or the stored JSON was "null"
            Log.w(TAG, "Payload deserialization failed for DB ID: " + dbId + ". Using fallback payload.");
            // Placeholder text and three nulls, so callers always get a non-null payload even for
            // a corrupt row.
            payload = new NotificationItem("[Error]", "[Could not load notification content]", null, null, null);
        }

        return new StoredNotification(dbId, timestamp, isRead, payload);
    }
}
