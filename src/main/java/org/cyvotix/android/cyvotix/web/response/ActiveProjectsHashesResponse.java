/*
 * Holds a server reply that lists project hashes along with a status and a notice, mapped by Gson
 * from the JSON keys projects, status and notice. The fields are set once and read only through
 * getters.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.model.ProjectHash;

public class ActiveProjectsHashesResponse {

    @SerializedName("projects")
    private final ArrayList<ProjectHash> mProjectHashes;

    @SerializedName("notice")
    private final String mNotice;

    @SerializedName("status")
    private final String mStatus;

    public ActiveProjectsHashesResponse(
            final ArrayList<ProjectHash> projectHashes, final String status, final String notice) {
        mProjectHashes = projectHashes;
        mStatus = status;
        mNotice = notice;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it are visible through this object.
     */
    public ArrayList<ProjectHash> getProjectHashes() {
        return mProjectHashes;
    }

    public String getNotice() {
        return mNotice;
    }

    public String getStatus() {
        return mStatus;
    }
}
