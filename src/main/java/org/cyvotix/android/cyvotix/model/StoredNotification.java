/*
 * Wraps a NotificationItem payload with the database row id, timestamp and read flag it was stored
 * with. Only the read flag can change after construction.
 */
package org.cyvotix.android.cyvotix.model;

public class StoredNotification {
    private int dbId;
    private long dbTimestamp;
    private boolean dbIsRead;
    private NotificationItem payload;


    public StoredNotification(int dbId, long dbTimestamp, boolean dbIsRead, NotificationItem payload) {
        this.dbId = dbId;
        this.dbTimestamp = dbTimestamp;
        this.dbIsRead = dbIsRead;
        this.payload = payload;
    }

    public int getDbId() {
        return dbId;
    }

    public long getDbTimestamp() {
        return dbTimestamp;
    }

    public boolean isRead() {
        return dbIsRead;
    }

    public void setRead(boolean read) {
        this.dbIsRead = read;
    }

    public NotificationItem getPayload() {
        return payload;
    }

    /**
     * Each payload accessor returns null when no payload is held, rather than throwing, so callers
     * must handle null in either case.
     */
    public String getTitle() {
        return payload != null ? payload.getTitle() : null;
    }

    public String getBody() {
        return payload != null ? payload.getBody() : null;
    }

    public String getUrl() {
        return payload != null ? payload.getUrl() : null;
    }

    public String getUserId() {
        return payload != null ? payload.getUserId() : null;
    }

    public String getCategory() {
        return payload != null ? payload.getCategory() : null;
    }
}
