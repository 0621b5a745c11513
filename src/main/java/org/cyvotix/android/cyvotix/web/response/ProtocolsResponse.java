/*
 * Holds an unpaginated reply listing full protocol records along with a status and a notice,
 * mapped by Gson from the JSON keys protocols, status and notice.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.model.Protocol;

public final class ProtocolsResponse {

    @SerializedName("protocols")
    private final ArrayList<Protocol> mProtocols;

    @SerializedName("notice")
    private final String mNotice;

    @SerializedName("status")
    private final String mStatus;

    public ProtocolsResponse(
            final ArrayList<Protocol> models, final String status, final String notice) {
        mProtocols = models;
        mStatus = status;
        mNotice = notice;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it are visible here.
     */
    public ArrayList<Protocol> getProtocols() {
        return mProtocols;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getNotice() {
        return mNotice;
    }
}
