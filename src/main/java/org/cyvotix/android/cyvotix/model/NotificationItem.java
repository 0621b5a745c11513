/*
 * Holds a push notification's title, body, url, user id and category, with no setters. Gson reads
 * and writes each field under the JSON key in its SerializedName, so those keys, not the field
 * names, define the payload format.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Content of a push notification, stored as JSON payload by the notification store.
 */
public class NotificationItem {
    /**
     * Renaming a Java field is harmless, but changing a SerializedName key stops payloads written
     * with the old key from filling that field.
     */
    @SerializedName("title") private String mTitle;
    @SerializedName("body") private String mBody;
    @SerializedName("url") private String mUrl;
    @SerializedName("user_id") private String mUserId;
    @SerializedName("category") private String mCategory;

    public NotificationItem(String title, String body, String url, String userId, String category) {
        mTitle = title;
        mBody = body;
        mUrl = url;
        mUserId = userId;
        mCategory = category;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getCategory() {
        return mCategory;
    }
}
