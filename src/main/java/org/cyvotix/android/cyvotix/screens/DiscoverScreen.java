/*
 * Shows a paged, endlessly scrolling list of projects, either discovered or matching a search, and
 * opens the one selected. Pages come from App.discoverProjects or App.searchProjects, which both
 * answer into mProjectsDownloadedCallback; it parses a PaginatedProjectsResponse and appends the
 * projects to mProjects. A null entry in mProjects is the loading row: the scroll listener adds it
 * when it requests the next page and asks for nothing more while it is present, and the callback
 * removes it. mPageNumber is the next page to request, and dropLoadingRow steps it back after a
 * failure. A swipe refresh or a new search clears the list and restarts at page 1.
 */
package org.cyvotix.android.cyvotix.screens;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.screens.adapters.ProjectAdapter;
import org.cyvotix.android.cyvotix.screens.interfaces.ProjectSelectionListener;
import org.cyvotix.android.cyvotix.screens.interfaces.SearchListener;
import org.cyvotix.android.cyvotix.web.WebEngine;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.PaginatedProjectsResponse;

public class DiscoverScreen extends BaseScreen implements ProjectSelectionListener, SearchListener {
    private static final String ACTION_DOWNLOAD_ALL = "Download";
    private static final String ACTION_ALLOW = "Allow once";
    /**
     * The snackbar action label that onSnackActionPressed matches in order to request the failed
     * page again.
     */
    private static final String ACTION_RETRY = "Retry";
    private static final String ACTION_SETTINGS = "Settings";
    /**
     * How many rows before the end of the list the next page is requested; see the worked example
     * in onScrolled.
     */
    private static final int PAGINATION_THRESHOLD = 3;
    private final ProjectAdapter mAdapter;
    private final RecyclerView mRecyclerView;
    private final ArrayList<Project> mProjects = new ArrayList<>();
    /**
     * onEnterScreen checks this to show the loading indicator instead of starting a download; both
     * callback methods clear it.
     */
    private final AtomicBoolean mDownloading = new AtomicBoolean(false);
    /**
     * The first entry while logged in triggers the initial download; later entries keep the list
     * already loaded.
     */
    private boolean mFirstTimeEntered = true;
    /**
     * The 1-based next page to request. Each request passes the current value and then increments
     * it.
     */
    private int mPageNumber = 1;
    /**
     * The page count from the last successful response; the scroll listener stops requesting once
     * mPageNumber exceeds it.
     */
    private long mPageNumberTotal = 1;
    /**
     * An empty query means discovery; any other value makes handleDownloads use the search
     * endpoint.
     */
    private String mSearchQuery = "";

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            int total = linearLayoutManager.getItemCount();
            int visible = linearLayoutManager.getChildCount();
            int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
            // A loading row means a page request is already in flight, so no second request is
            // queued.
            if (mProjects.contains(null)) {
                return;
            }
            // Example: with 20 items, 5 visible rows and a threshold of 3, the next page is
            // requested once firstVisible reaches 12, since 20 − 5 = 15 ≤ 12 + 3. With mPageNumber
            // 3 and mPageNumberTotal 2, nothing more is requested.
            if (total - visible <= firstVisible + PAGINATION_THRESHOLD && mPageNumber <= mPageNumberTotal) {
                handleDownloads(false, mSearchQuery, mPageNumber++);
                // Appends the null loading row for the adapter to show until the page arrives.
                if (!mProjects.contains(null)) {
                    mProjects.add(null);
                }
                mAdapter.update(mProjects);
            }
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The list and page counters are cleared before page 1 is requested, so the response
            // replaces the list rather than adding to it.
            resetPagination();
            handleDownloads(false, mSearchQuery, mPageNumber++);
        }
    };

    private final SwipeRefreshLayout mSwipeRefreshLayout;

    public DiscoverScreen(final App application, final MainActivity activity) {
        super(application, activity, Screen.DISCOVER);
        // The screen's root view is itself the SwipeRefreshLayout.
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView;
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mAdapter = new ProjectAdapter(this, application);
        mRecyclerView = mView.findViewById(R.id.screen_discover_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(application, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public void onEnterScreen() {
        // Sets DISCOVER as the parent of the project screen, so going back from a project opened
        // here returns to this list.
        Screen.PROJECT.setParent(Screen.DISCOVER);
        if (mDownloading.get()) {
            showLoading("Loading Projects");
            return;
        }
        if (mApplication.isLoggedIn() && !mDownloading.get()) {
            if (mFirstTimeEntered) {
                showLoading("Loading Projects");
                handleDownloads(false, mSearchQuery, mPageNumber++);
            }
            mFirstTimeEntered = false;
        }
    }

    private void resetPagination() {
        mPageNumber = 1;
        mPageNumberTotal = 1;
        mProjects.clear();
    }

    /**
     * The same page number and callback serve both endpoints; only an empty query selects
     * discovery.
     */
    private void handleDownloads(boolean silentDownload, String querySearch, int page) {
        if (querySearch.isEmpty()) {
            L.log("queuing download with page = " + page);
            mApplication.discoverProjects(mProjectsDownloadedCallback, page);
        } else {
            mApplication.searchProjects(mProjectsDownloadedCallback, querySearch, page);
        }
    }

    private void setRefreshing(boolean refreshing) {
        // Posted to the UI thread because the web callbacks call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private final WebRequest.IWebRequestCallback mProjectsDownloadedCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(final String response, final int responseCode) {
            mDownloading.set(false);
            setRefreshing(false);

            try {
                PaginatedProjectsResponse projectList = App.GSON.fromJson(response, PaginatedProjectsResponse.class);

                // With no projects in the response, the list, including the placeholder, is
                // emptied and the loading indicator hidden.
                if (projectList.getProjects() == null) {
                    L.log("parsing json resulted in no projects");
                    mProjects.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            mAdapter.update(mProjects);
                        }
                    });
                    return;
                }

                // Stores the server's page count, which the scroll listener compares against
                // mPageNumber.
                mPageNumberTotal = projectList.getTotalPages();
                // The page is appended in place of the loading placeholder; a refresh or a new
                // search empties the list first, so it starts again from page 1.
                mProjects.remove(null);
                mProjects.addAll(projectList.getProjects());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        mAdapter.update(mProjects);
                    }
                });
            } catch (JsonSyntaxException e) {
                L.log("unable to parse server response");
                modalInfo("Unable to parse response.");
                e.printStackTrace();
                dropLoadingRow();
            }
        }

        @Override
        public void onError(final int errorId, final String error) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            dropLoadingRow();

            L.log("%s: error", error);

            // After the shared cleanup, a cancelled request ends silently; any other error offers
            // Retry in a snackbar.
            if (errorId == WebEngine.ErrorCode.CANCELLED.getId()) {
                return;
            }

            schnack(String.format("Error downloading projects: %s", error), ACTION_RETRY);
        }
    };

    /**
     * After a failed page the loading row goes, and the next scroll or a retry asks for that page
     * again.
     */
    private void dropLoadingRow() {
        // Example: a failed request for page 3 had left mPageNumber at 4, and this steps it back
        // to 3.
        mPageNumber--;
        mProjects.remove(null);
        runOnUiThread(() -> mAdapter.update(mProjects));
    }

    @Override
    public void onProjectSelected(final Project project) {
        // A null project is ignored.
        if (project != null) {
            mMainActivity.navigateToProject(project, true);
        }
    }

    @Override
    public void onSnackActionPressed(String action) {
        // the failed request was for mPageNumber, which dropLoadingRow stepped back to
        if (ACTION_RETRY.equals(action)) {
            // Because mPageNumber was stepped back, this re-sends the same page that failed.
            handleDownloads(false, mSearchQuery, mPageNumber++);
        }
    }

    @Override
    public void onSearch(String query) {
        // Storing the query makes later pages from scrolling, refresh or retry use the same
        // search.
        mSearchQuery = query;
        resetPagination();
        handleDownloads(false, query.toLowerCase(), mPageNumber++);
    }

}
