/*
 * Holds one page of protocol hashes together with the page number, the total page count, a status
 * and a notice, mapped by Gson from the JSON keys in the annotations. A caller can compare page
 * with total_pages to tell whether more pages follow.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.model.ProtocolHash;

public class ProtocolsHashesResponse {

    @SerializedName("protocols")
    private final ArrayList<ProtocolHash> mProtocolHashes;

    @SerializedName("notice")
    private final String mNotice;

    @SerializedName("status")
    private final String mStatus;

    /**
     * Stored as long; stays 0 when the key is absent.
     */
    @SerializedName("page")
    private final long mPage;

    @SerializedName("total_pages")
    private final long mTotalPages;

    public ProtocolsHashesResponse(
            final ArrayList<ProtocolHash> protocolHashes, final String status, final String notice,
            final long page, final long totalPages) {
        mProtocolHashes = protocolHashes;
        mStatus = status;
        mNotice = notice;
        mPage = page;
        mTotalPages = totalPages;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it are visible here.
     */
    public ArrayList<ProtocolHash> getProtocolHashes() {
        return mProtocolHashes;
    }

    public String getNotice() {
        return mNotice;
    }

    public String getStatus() {
        return mStatus;
    }

    public long getPage() {
        return mPage;
    }

    public long getTotalPages() {
        return mTotalPages;
    }
}
