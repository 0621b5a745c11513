/*
 * Immutable holder for the five string fields of one GCM push data message, set once by the
 * constructor and read through getters; the SerializedName keys match the Bundle keys the listener
 * reads and name the fields when Gson writes the message as JSON.
 */
package org.cyvotix.android.cyvotix.gcm;

import com.google.gson.annotations.SerializedName;

/**
 * Message data being pushed to the app using GCM.
 */

public class GcmMessage {

    @SerializedName("endpoint_url")
    private final String mEndpointUrl;

    @SerializedName("id")
    private final String mId;

    @SerializedName("title")
    private final String mTitle;

    @SerializedName("message")
    private final String mMessage;

    @SerializedName("collapse_key")
    private final String mCollapseKey;

    public String getEndpointUrl() {
        return mEndpointUrl;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public GcmMessage(String endpointUrl, String id, String title, String message, String collapseKey) {
        // Nulls become empty strings, so no getter returns null; the listener can call equals on
        // the collapse key without a null check.
        mEndpointUrl = (endpointUrl != null) ? endpointUrl : "";
        mId = (id != null) ? id : "";
        mTitle = (title != null) ? title : "";
        mMessage = (message != null) ? message : "";
        mCollapseKey = (collapseKey != null) ? collapseKey : "";
    }
}
