/*
 * Holds one page of full project records together with the page number, the total page count, a
 * status and a notice, mapped by Gson from the JSON keys in the annotations. A caller can compare
 * page with total_pages to tell whether more pages follow.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.model.Project;

public class PaginatedProjectsResponse {

    @SerializedName("projects")
    private final ArrayList<Project> mProjects;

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

    public PaginatedProjectsResponse(
            final ArrayList<Project> models, final String status, final String notice, final long page, final long totalPages) {
        mProjects = models;
        mStatus = status;
        mNotice = notice;
        mPage = page;
        mTotalPages = totalPages;
    }

    public ArrayList<Project> getProjects() {
        return mProjects;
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
