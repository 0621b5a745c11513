/*
 * Shows the user's projects in a pull-to-refresh list and keeps them in step with the server. On
 * entry or refresh, handleDownloads either fetches every project or, when a list is already shown
 * and signed URLs are still fresh, fetches only id/hash pairs. The hashes callback compares those
 * pairs with the stored projects and requests just the new or changed ones, which the
 * selected-projects callback merges back in. mDownloading stays true across that two-request chain
 * until the callback that ends it. Stored projects live in the application; mProjects is only the
 * displayed copy, refilled by updateProjects and filtered by onSearch.
 */
package org.cyvotix.android.cyvotix.screens;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.ProjectHash;
import org.cyvotix.android.cyvotix.screens.adapters.ProjectAdapter;
import org.cyvotix.android.cyvotix.screens.interfaces.ProjectSelectionListener;
import org.cyvotix.android.cyvotix.screens.interfaces.SearchListener;
import org.cyvotix.android.cyvotix.util.SignedUrlExpiry;
import org.cyvotix.android.cyvotix.web.WebEngine;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.ActiveProjectsHashesResponse;
import org.cyvotix.android.cyvotix.web.response.ProjectsResponse;

public class ProjectsScreen extends BaseScreen implements ProjectSelectionListener, SearchListener {

    // Objects
    private final ArrayList<Project> mProjects;
    private final ProjectAdapter mAdapter;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final RecyclerView mRecyclerView;
    /**
     * Set when a download starts and cleared by the callback that finishes it, so re-entering the
     * screen mid-download only shows the loading view instead of starting a second request.
     */
    private final AtomicBoolean mDownloading = new AtomicBoolean(false);

    /**
     * Snackbar action labels; onSnackActionPressed matches the pressed action against these exact
     * strings, so a label shown and a label checked must stay identical.
     */
    private static final String ACTION_DOWNLOAD_ALL = "Download";
    private static final String ACTION_PROFILE = "Open profile";
    private static final String ACTION_SETTINGS = "Settings";
    private static final String ACTION_ALLOW = "Allow once";
    private static final String ACTION_RETRY = "Retry";

    // Event Listener
    private final SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull-to-refresh keeps the mobile-connection check (skipCheck false).
            handleDownloads(false);
        }
    };

    // Callback: list of hashes of active projects
    private final WebRequest.IWebRequestCallback mActiveProjectsHashesCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(final String responseString, final int code) {
            try {
                ActiveProjectsHashesResponse activeProjectsHashesResponse = App.GSON.fromJson(responseString, ActiveProjectsHashesResponse.class);

                // Gson returns null for an empty body; throwing sends this and every later failure
                // to the catch below, which clears the download flag and both loading indicators.
                if (activeProjectsHashesResponse == null) {
                    throw new Exception("ActiveProjectsHashesResponse is null");
                }

                // A 406 status asks the user to log in again; any other non-success status is
                // taken as a server without the hashes endpoint and offers a full download
                // instead.
                if (activeProjectsHashesResponse.getStatus().equals("406")) {
                    schnack("Error 406. Please logout and login again.", ACTION_PROFILE);
                    throw new Exception("406");

                } else if (!activeProjectsHashesResponse.getStatus().equals("success")) {
                    schnack("Hashes API not implemented on current server. Download all projects instead?", ACTION_DOWNLOAD_ALL);
                    throw new Exception("unsuccessful");
                }

                if (activeProjectsHashesResponse.getProjectHashes() == null) {
                    throw new Exception("project hashes are null");
                }

                ArrayList<ProjectHash> projectHashes = activeProjectsHashesResponse.getProjectHashes();
                ArrayList<Project> existingProjects = mApplication.getProjects();
                ArrayList<Project> projectsToKeep = new ArrayList<>();
                ArrayList<Long> changedProjectsIds = new ArrayList<>();
                int localProjectCount = existingProjects.size();
                int remoteProjectCount = projectHashes.size();

                final long inBegin = System.currentTimeMillis();

                // Pairs each stored project with its remote hash by id: a match is kept, and
                // marked changed when the hashes differ. Example: local 1(h=a), 2(h=b) against
                // remote 1(a), 2(c), 3(d) keeps both, marks 2, and leaves 3 in projectHashes.
                for (Project project: existingProjects) {
                    long localId = project.getId();
                    String localHash = project.getHash();
                    // A stored project without a hash is neither kept nor compared, so it is
                    // dropped at the next updateProjects; if the server still lists its id, that
                    // hash stays unmatched and the project is downloaded again.
                    if (localHash == null) {
                        continue;
                    }
                    for (ProjectHash remote: projectHashes) {
                        if (localId == remote.getId()) {
                            projectsToKeep.add(project);
                            if (!localHash.equals(remote.getHash())) {
                                changedProjectsIds.add(localId);
                            }
                            // Removing the matched hash leaves only remote projects unknown
                            // locally; the break right after the removal stops the for-each before
                            // its iterator advances over the modified list.
                            projectHashes.remove(remote);
                            break;
                        }
                    }
                }

                final long inEnd = System.currentTimeMillis();

                // remaining hashes belong to projects not known locally
                for (ProjectHash remote: projectHashes) {
                    changedProjectsIds.add(remote.getId());
                }

                final long diff = inEnd - inBegin;

                L.log("activeProjectsHashesCallback loop took [ms] " + diff);

                hideLoading();

                // With nothing new or changed, the only possible difference is projects gone from
                // the server, detected by count. Example: 5 stored, 4 remote, all matching, gives
                // 4 kept and an update that drops the fifth.
                if (changedProjectsIds.isEmpty()) {
                    if (localProjectCount != remoteProjectCount) {
                        L.log("user left a project or it was deleted");
                        updateProjects(projectsToKeep);
                    }
                    // The chain ends here, so the flag is cleared; in the changed branch it stays
                    // set until the selected-projects callback answers.
                    mDownloading.set(false);
                    setRefreshing(false);
                    L.log("hashes have not changed, skipping projects download");
                    return;
                }

                // Update projects before downloading the changed ones
                updateProjects(projectsToKeep);

                L.log("hashes have changed, number of projects = " + changedProjectsIds.size());
                setRefreshing(true);
                // Only the ids collected above are requested; the answer is merged by
                // mSelectedProjectsDownloadedCallback.
                mApplication.downloadSelectedProjects(mSelectedProjectsDownloadedCallback, changedProjectsIds);
            } catch (Exception e) {
                // Parse errors, a null status or the deliberate throws above all end here; any
                // message for the user was already shown before the throw.
                e.printStackTrace();
                mDownloading.set(false);
                setRefreshing(false);
                hideLoading();
            }
        }

        @Override
        public void onError(final int code, final String message) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            L.log("%s: error", message);
            schnack(String.format("Error downloading projects: %s", message), ACTION_RETRY);
        }
    };

    // Callback: update projects whose hashes are different
    private final WebRequest.IWebRequestCallback mSelectedProjectsDownloadedCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(final String responseString, final int code) {
            // Cleared first because this callback ends the hashes chain whatever the response
            // holds.
            mDownloading.set(false);
            try {
                ProjectsResponse response = App.GSON.fromJson(responseString, ProjectsResponse.class);
                // An empty body parses to a null response, which is taken as no projects.
                if (response == null || response.getProjects() == null) {
                    setRefreshing(false);
                    return;
                }

                ArrayList<Project> newProjects = response.getProjects();

                // save all projects already in the application
                ArrayList<Project> existingProjects = mApplication.getProjects();

                // create a list that will contain all projects to be stored
                ArrayList<Project> projectsToKeep = new ArrayList<>();

                // With no stored projects nothing is merged, and the downloads are all appended.
                if (newProjects.isEmpty()) {
                    // An empty download leaves the stored projects as they are.
                    setRefreshing(false);
                    return;
                }

                // Merging starts from every stored project, so projects absent from the download
                // keep their place and contents.
                projectsToKeep.addAll(existingProjects);

                final long inBegin = System.currentTimeMillis();

                // A downloaded project matching a stored id replaces it at the same index when the
                // hash differs, then is removed from newProjects; j-- offsets that removal so the
                // next element is not skipped. Example: stored [1(h=a), 3], downloaded [1(h=b), 7]
                // gives [1(b), 3] here and 7 appended below.
                for (int j = 0; j < newProjects.size(); j++) {
                    Project newProject = newProjects.get(j);
                    long newProjectId = newProject.getId();
                    String newProjectHash = newProject.getHash();

                    // Downloads without a hash are not merged but remain in newProjects, so they
                    // are appended as new entries below.
                    if (newProjectHash == null) {
                        continue;
                    }

                    for (int i = 0; i < projectsToKeep.size(); i++) {
                        Project keptProject = projectsToKeep.get(i);
                        long keptProjectId = keptProject.getId();

                        if (newProjectId == keptProjectId) {
                            if (!newProjectHash.equals(keptProject.getHash())) {
                                projectsToKeep.remove(i);
                                projectsToKeep.add(i, newProject);
                            }
                            newProjects.remove(j);
                            j--;
                            break;
                        }
                    }
                }

                final long end = System.currentTimeMillis();
                final long diff = end - inBegin;

                if (newProjects.size() > 0) {
                    projectsToKeep.addAll(newProjects);
                }

                updateProjects(projectsToKeep);
                hideLoading();
                setRefreshing(false);

                L.log("selectedProjectsDownloadCallback took " + diff);
            } catch (JsonSyntaxException e) {
                setRefreshing(false);
                L.log("unable to parse server response");
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final int code, final String message) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            L.log("%s: error", message);
            schnack(String.format("Error downloading projects: %s", message), ACTION_RETRY);
        }
    };

    // Callback: download all projects in the account
    private final WebRequest.IWebRequestCallback mProjectsDownloadedCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(final String responseString, final int code) {
            // Both indicators are reset before parsing since this single request ends the download
            // whatever follows.
            mDownloading.set(false);
            setRefreshing(false);
            try {
                ProjectsResponse response = App.GSON.fromJson(responseString, ProjectsResponse.class);
                // an empty body parses to null
                if (response == null) {
                    // Turning a null result into a syntax error lets the catch below report it
                    // like unparsable JSON.
                    throw new JsonSyntaxException("empty response");
                }
                // A response without a project list means the user is in no project: stored
                // projects are replaced by null, the displayed list is emptied and the user is
                // pointed to discovery.
                if (response.getProjects() == null) {
                    L.log("parsing json resulted in no projects");
                    modalInfo("You are not participating in a project yet.");
                    schnack("Start participating in a project!", "Discover", Snackbar.LENGTH_INDEFINITE);

                    // update projects
                    mApplication.updateProjects(null);

                    // update UI
                    mProjects.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.update(mProjects);
                        }
                    });

                    return;
                }

                updateProjects(response.getProjects());
                hideLoading();
                L.log("%d: projects downloaded", mApplication.getProjects().size());
            } catch (JsonSyntaxException e) {
                L.log("unable to parse server response");
                modalInfo("Unable to parse response.");
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final int code, final String message) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            L.log("%s: error", message);
            // A cancelled request resets state like any other error but shows no retry prompt.
            if (code == WebEngine.ErrorCode.CANCELLED.getId()) {
                return;
            }
            schnack(String.format("Error downloading projects: %s",message), ACTION_RETRY);
        }
    };

    public ProjectsScreen(final App application, final MainActivity activity) {
        super(application, activity, Screen.PROJECTS);

        // create variables from started objects
        mProjects = new ArrayList<>();
        // The screen's root view is the swipe layout itself, so this cast fails if the layout's
        // root changes.
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView;

        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mAdapter = new ProjectAdapter(this, application);

        mRecyclerView = mView.findViewById(R.id.screen_projects_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(application, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onEnterScreen() {
        // Makes this screen the parent of the single-project screen, so leaving a project returns
        // here.
        Screen.PROJECT.setParent(Screen.PROJECTS);

        // A running download will refresh the list through its callbacks, so only the loading view
        // is shown.
        if (mDownloading.get()) {
            showLoading("Loading Projects");
            return;
        }

        // update adapter with projects from memory
        final ArrayList<Project> memoryProjects = mApplication.getProjects();
        mProjects.clear();
        mProjects.addAll(memoryProjects);
        mAdapter.update(mProjects);

        if (!mApplication.isLoggedIn() || mDownloading.get()) {
            return;
        }

        // download projects if user is logged in and there are no downloads in progress
        if (memoryProjects.isEmpty()) {
            showLoading("Loading Projects");
        }
        handleDownloads(false);
    }

    private void handleDownloads(final boolean skipCheck) {

        // skipCheck true comes only from the Allow once action and bypasses the mobile-connection
        // setting for that one download.
        if (!skipCheck && !mApplication.isInetAllowed()) {
            setRefreshing(false);
            hideLoading();
            schnack("Mobile connection is restricted in settings", ACTION_ALLOW, Snackbar.LENGTH_LONG);
            return;
        }

        mDownloading.set(true);

        ArrayList<Project> projects = mApplication.getProjects();
        long systemMs = System.currentTimeMillis();
        // SignedUrlExpiry decides from the stored projects and the current time whether their
        // signed URLs call for a full reload.
        boolean shouldRefreshProjects = SignedUrlExpiry.shouldRefreshProjects(projects, systemMs);

        // download all projects when none are shown or their signed urls need refreshing
        if (mProjects.isEmpty() || shouldRefreshProjects) {
            // mProjects is the displayed list, so an empty search result, or the Download action
            // that clears it, also takes this full path.
            mApplication.downloadProjects(mProjectsDownloadedCallback);
            setRefreshing(true);
        } else {
            mApplication.downloadActiveProjectsHashes(mActiveProjectsHashesCallback);
        }
    }

    private void setRefreshing(final boolean refreshing) {
        // Posting to the view applies the change on the UI thread, so web callbacks can call this
        // regardless of their thread.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Stores the given list in the application, then refills mProjects from the application rather
     * than from the argument, so the screen shows what was stored; any search filter is dropped.
     */
    private void updateProjects(ArrayList<Project> projects) {
        // update projects
        mApplication.updateProjects(projects);

        mProjects.clear();
        mProjects.addAll(mApplication.getProjects());

        // update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.update(mProjects);
            }
        });
    }

    @Override
    public void onSnackActionPressed(String action) {
        // Allow once starts the spinner and skips the connection check; Download clears mProjects
        // so handleDownloads takes the full-download branch.
        if (ACTION_RETRY.equals(action)) {
            handleDownloads(false);
        } else if (ACTION_SETTINGS.equals(action)) {
            mMainActivity.navigateTo(Screen.SETTINGS);
        } else if (ACTION_ALLOW.equals(action)) {
            setRefreshing(true);
            handleDownloads(true);
        } else if (ACTION_DOWNLOAD_ALL.equals(action)) {
            mProjects.clear();
            setRefreshing(true);
            handleDownloads(false);
        } else if (ACTION_PROFILE.equals(action)) {
            mMainActivity.navigateTo(Screen.PROFILE);
        }
    }

    @Override
    public void onSearch(final String searchText) {
        // Empty text restores every stored project; otherwise matching is case-insensitive on the
        // name, then on the description when present, and the else-if adds a project at most once.
        // Example: "Soil" matches the name "soil survey" or a description containing "SOIL".
        if (searchText.isEmpty()) {
            mProjects.clear();
            mProjects.addAll(mApplication.getProjects());
            mAdapter.update(mProjects);
        } else {
            String text = searchText.toLowerCase();
            mProjects.clear();
            for (Project project: mApplication.getProjects()) {
                if (project.getName().toLowerCase().contains(text)) {
                    mProjects.add(project);
                } else if (project.getDescription() != null && project.getDescription().toLowerCase().contains(text)) {
                    mProjects.add(project);
                }
            }

            mAdapter.update(mProjects);
        }
    }

    @Override
    public void onProjectSelected(final Project project) {
        // A null selection is ignored.
        if (project != null) {
            mMainActivity.navigateToProject(project);
        }
    }
}
