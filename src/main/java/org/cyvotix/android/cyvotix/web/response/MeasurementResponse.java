/*
 * Holds a reply whose datum payload is kept as an untyped Gson JsonElement, next to a status and a
 * notice, so the caller decides how to read it.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public final class MeasurementResponse {

    /**
     * May be an object, an array or a primitive, depending on the JSON.
     */
    @SerializedName("datum")
    private final JsonElement mData;

    @SerializedName("notice")
    private final String mNotice;

    @SerializedName("status")
    private final String mStatus;

    public MeasurementResponse(final JsonElement data, final String status, final String notice) {
        mData = data;
        mStatus = status;
        mNotice = notice;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getNotice() {
        return mNotice;
    }

    public JsonElement getData() {
        return mData;
    }
}
