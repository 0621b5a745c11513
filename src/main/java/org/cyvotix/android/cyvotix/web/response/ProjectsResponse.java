/*
 * Holds an unpaginated reply listing full project records along with a status and a notice, mapped
 * by Gson from the JSON keys projects, status and notice.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.model.Project;

public final class ProjectsResponse {

    @SerializedName("projects")
    private final ArrayList<Project> mProjects;

    @SerializedName("notice")
    private final String mNotice;

    @SerializedName("status")
    private final String mStatus;

    public ProjectsResponse(
            final ArrayList<Project> models, final String status, final String notice) {
        mProjects = models;
        mStatus = status;
        mNotice = notice;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it are visible here.
     */
    public ArrayList<Project> getProjects() {
        return mProjects;
    }

    public String getNotice() {
        return mNotice;
    }

    public String getStatus() {
        return mStatus;
    }
}
