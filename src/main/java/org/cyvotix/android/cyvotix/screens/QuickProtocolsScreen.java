/*
 * Shows the protocols available for a quick measurement and keeps the app's stored protocol list
 * in step with the server. Entering the screen or pulling to refresh calls handleDownloads. With
 * no local protocols it downloads the full list; otherwise it pages through server hashes,
 * compares them by protocol id with the local hashes, then downloads only the ids that are new or
 * changed and merges them into the stored list. The three web callbacks share the paging cursor,
 * the accumulating lists and the mDownloading flag, so a new sync has to start through
 * handleDownloads, which resets them. Choosing a protocol needs a selected device and opens the
 * result screen.
 */
package org.cyvotix.android.cyvotix.screens;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.model.ProtocolHash;
import org.cyvotix.android.cyvotix.screens.adapters.ProtocolAdapter;
import org.cyvotix.android.cyvotix.screens.interfaces.ProtocolSelectionListener;
import org.cyvotix.android.cyvotix.screens.interfaces.SearchListener;
import org.cyvotix.android.cyvotix.screens.ui.DividerItemDecoration;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.ProtocolsHashesResponse;
import org.cyvotix.android.cyvotix.web.response.ProtocolsResponse;

/**
 * The adapter is given this screen as its selection listener, so picks arrive in
 * onProtocolSelected, while search terms arrive through onSearch.
 */
public final class QuickProtocolsScreen extends BaseScreen implements SearchListener, ProtocolSelectionListener {

    /**
     * Snackbar action labels. onSnackActionPressed matches the pressed action against these same
     * strings, so a label change must keep both uses identical.
     */
    private static final String ACTION_RETRY = "Retry";
    private static final String ACTION_ALLOW = "Allow once";
    private static final String ACTION_CHOOSE = "Choose";
    private static final String ACTION_PROFILE = "Open profile";

    private final ProtocolAdapter mAdapter;
    /**
     * Screen-local copy of the app's protocols. Whether it is empty decides, in handleDownloads,
     * between a full download and a hash comparison.
     */
    private final ArrayList<Protocol> mProtocols = new ArrayList<>();
    private final RecyclerView mRecyclerView;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Paging cursor for the hash requests: handleDownloads resets it to 1 and the hashes callback
     * advances it until it reaches the server's totalPages.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Sum of server hashes over all pages of one sync; at the end it is compared with the local
     * count to notice protocols removed on the server.
     */
    private int mProtocolHashesCount = 0;
    /**
     * Local protocols that the server still lists, gathered across pages. It becomes the stored
     * list before changed protocols are fetched, so local entries absent from every page are
     * dropped.
     */
    private ArrayList<Protocol> mTempProtocols = new ArrayList<>();
    /**
     * Ids to fetch in full: local ids whose hash differs plus server ids with no local match,
     * gathered across pages.
     */
    private ArrayList<Long> mDifferentHashesId = new ArrayList<>();
    /**
     * True while a download chain is in flight, from handleDownloads until the last callback of
     * the chain finishes or fails. While it is set, onEnterScreen only shows the loading message
     * instead of starting a second chain.
     */
    private final AtomicBoolean mDownloading = new AtomicBoolean(false);

    private final SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            handleDownloads(false);
        }
    };

    /**
     * Starts a sync from page 1. allowInet true skips the connection preference check once, as the
     * Allow once snackbar action does; when the check fails the flag is cleared and the user is
     * offered that override.
     */
    private void handleDownloads(final boolean allowInet) {
        currentPage = 1;
        if (allowInet || mApplication.isInetAllowed()) {
            mDownloading.set(true);
            // No local protocols means there is nothing to compare, so the whole list is requested
            // in one call.
            if (mProtocols.isEmpty()) {
                mApplication.downloadProtocols(mProtocolsCallback);
                setRefreshing(true);
            } else {
                // The per-sync accumulators are reset here because the hashes callback only
                // appends to them across pages.
                mDifferentHashesId.clear();
                mTempProtocols.clear();
                mProtocolHashesCount=0;


                setRefreshing(true);
                mApplication.downloadProtocolsHashes(mProtocolsHashesCallback,currentPage);
            }
        } else {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            schnack("Mobile connection is restricted in settings", ACTION_ALLOW, Snackbar.LENGTH_INDEFINITE);
        }
    }



    /**
     * View.post queues the change on the UI thread, so the web callbacks can call this from any
     * thread.
     */
    private void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }


    /**
     * Merges the protocols fetched by id into the stored list. Example: stored [1:a, 2:b] and
     * fetched [2:x, 4:y] give [1:a, 2:x, 4:y]; entry 2 is replaced in place and 4, having no
     * match, is appended at the end.
     */
    private final WebRequest.IWebRequestCallback mSelectedProtocolsCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String responseText, int responseCode) {
            mDownloading.set(false);

            try {
                ProtocolsResponse protocolsResponse = App.GSON.fromJson(responseText, ProtocolsResponse.class);


                // An empty or missing list leaves the stored protocols untouched.
                if (protocolsResponse.getProtocols() == null) {
                    setRefreshing(false);
                    return;
                }
                ArrayList<Protocol> changedProtocols = protocolsResponse.getProtocols();
                ArrayList<Protocol> combinedProtocols = new ArrayList<>();

                ArrayList<Protocol> allProtocols = mApplication.getProtocols();
                if (changedProtocols.isEmpty()){
                    setRefreshing(false);
                    return;
                }
                combinedProtocols.addAll(allProtocols);


                for (int j = 0; j < changedProtocols.size(); j++) {
                    Protocol newProtocol = changedProtocols.get(j);
                    long newProtocolId = newProtocol.getId();
                    String newProtocolHash = newProtocol.getHash();
                    // A fetched entry with no hash is never matched, so it stays in
                    // changedProtocols and is appended below as if it were new.
                    if (newProtocolHash == null)
                        continue;

                    for (int i = 0; i < combinedProtocols.size(); i++) {
                        Protocol oldProtocol = combinedProtocols.get(i);
                        long oldProtocolId = oldProtocol.getId();

                        if (oldProtocolId == newProtocolId) {
                            // Same id but a new hash: the entry is swapped at the same index,
                            // which keeps the list order.
                            if (!newProtocolHash.equals(oldProtocol.getHash())) {
                                combinedProtocols.remove(i);
                                combinedProtocols.add(i, newProtocol);
                            }

                            // Matched entries leave changedProtocols whether or not they were
                            // swapped; j is stepped back so the element shifted into slot j is not
                            // skipped.
                            changedProtocols.remove(j);
                            j--;

                            break;
                        }
                    }
                }

                // Whatever is left had no id in the stored list and is added after the existing
                // entries.
                if (changedProtocols.size() > 0) {
                    combinedProtocols.addAll(changedProtocols);
                }

                updateProtocols(combinedProtocols);


            } catch (Exception e) {
                // Any parse or data failure is only logged, and the stored list keeps its previous
                // state.
                e.printStackTrace();
                L.log("unable to parse server response");
            }

            hideLoading();
            setRefreshing(false);
        }

        // Ends the chain and offers Retry, which restarts through handleDownloads.
        @Override
        public void onError(final int responseCode, final String responseData) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            L.log("%s: error", responseData);
            schnack(String.format("Error downloading protocols: %s", responseData), ACTION_RETRY);
        }
    };


    /**
     * Handles one page of id/hash pairs and requests the next page until totalPages is reached.
     * Example: stored 1:a, 2:b, 3:c and a single page 1:a, 2:x, 4:y keep [1, 2] in mTempProtocols,
     * collect ids [2, 4] to fetch, and drop 3 because no page listed it.
     */
    private final WebRequest.IWebRequestCallback mProtocolsHashesCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String responseText, int responseCode) {
            try {
                ProtocolsHashesResponse protocolsHashesResponse = App.GSON.fromJson(responseText, ProtocolsHashesResponse.class);

                if (protocolsHashesResponse == null) {
                    throw new Exception("ProtocolHashesResponse is null");
                }
                // A 406 status shows the profile action, then aborts through the catch below like
                // any other failure.
                if (protocolsHashesResponse.getStatus().equals("406")) {
                    schnack("Error 406. Please logout and login again.", ACTION_PROFILE);
                    throw new Exception("406");
                }
                if (!protocolsHashesResponse.getStatus().equalsIgnoreCase("success")) {
                    throw new Exception("unsuccessful");
                }
                if (protocolsHashesResponse.getProtocolHashes() == null) {
                    throw new Exception("protocol hashes are null");
                }

                ArrayList<ProtocolHash> hashesFromServer = protocolsHashesResponse.getProtocolHashes();


                // Each page is compared against the full stored list, so a local protocol matches
                // on whichever page lists its id.
                ArrayList<Protocol> allProtocols = mApplication.getProtocols();
                ArrayList<Protocol> localProtocols = new ArrayList<>();
                ArrayList<Long> differentHashesId = new ArrayList<>();

                int protocolsSize = allProtocols.size();
                int hashServerSize = hashesFromServer.size();


                mProtocolHashesCount+=hashesFromServer.size();

                L.log(String.valueOf(protocolsSize));
                L.log(String.valueOf(hashServerSize));

                for(Protocol appProtocol : allProtocols) {
                    long appProtocolId = appProtocol.getId();
                    String appProtocolHash = appProtocol.getHash();
                    // Local protocols without a hash are neither matched nor kept in
                    // mTempProtocols.
                    if (appProtocolHash == null)
                        continue;

                    for (ProtocolHash serverHash : hashesFromServer) {
                        long serverProtocolId = serverHash.getId();

                        if(appProtocolId == serverProtocolId) {
                            localProtocols.add(appProtocol);

                            if(!appProtocolHash.equals(serverHash.getHash()))
                                differentHashesId.add(appProtocolId);
                            // The removal during the for-each is followed at once by break, so the
                            // iterator is never advanced after the change. What remains afterwards
                            // are server ids with no local match.
                            hashesFromServer.remove(serverHash);

                            break;
                        }
                    }
                }

                // hashes left over belong to protocols not stored locally yet
                for(ProtocolHash serverHash : hashesFromServer) {
                    differentHashesId.add(serverHash.getId());
                }

                mDifferentHashesId.addAll(differentHashesId);
                mTempProtocols.addAll(localProtocols);


                hideLoading();


                // Read on every page. The next page is requested only while currentPage is below
                // this value, so a value of 0 or 1 ends the loop after the first page.
                totalPages = (int) protocolsHashesResponse.getTotalPages();

                if(currentPage < totalPages){
                    currentPage += 1;
                    L.log(String.valueOf(currentPage));
                    // mDownloading stays set while further pages are pending.
                    mApplication.downloadProtocolsHashes(mProtocolsHashesCallback,currentPage);
                }else{
                    L.log(String.valueOf(protocolsSize));
                    L.log(String.valueOf(mProtocolHashesCount));

                    // No differing ids after the last page: only a count mismatch between stored
                    // protocols and server hashes triggers an update, which keeps just the matched
                    // protocols. Example: 5 stored and 4 hashes, all matching, stores those 4.
                    if(mDifferentHashesId.isEmpty()){
                        if(protocolsSize != mProtocolHashesCount){
                            L.log("a protocol was deleted");
                            updateProtocols(mTempProtocols);
                        }
                        mDownloading.set(false);
                        setRefreshing(false);
                        L.log("hashes have not changed, skipping protocols download");


                    }else{
                        L.log("hashes have changed, number of protocols = " +mDifferentHashesId.size());
                        // The matched protocols are stored before the changed and new ids are
                        // fetched; mDownloading stays set until mSelectedProtocolsCallback clears
                        // it.
                        updateProtocols(mTempProtocols);
                        setRefreshing(true);
                        mApplication.downloadSelectedProtocols(mSelectedProtocolsCallback,mDifferentHashesId);
                    }
                }

            } catch (Exception e) {
                // Every failure thrown above (null response, 406, unsuccessful status, missing
                // hashes) ends the chain here without a message, apart from the 406 snackbar.
                e.printStackTrace();
                mDownloading.set(false);
                setRefreshing(false);
                hideLoading();
            }
        }

        @Override
        public void onError(int responseCode, String responseData) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            L.log("%s: error", responseData);
            schnack(String.format("Error downloading protocols: %s", responseData), ACTION_RETRY);
        }
    };



    /**
     * Handles the full download used when no protocols are stored. A success status with a list
     * replaces the stored protocols; other statuses only show the server notice.
     */
    private final WebRequest.IWebRequestCallback mProtocolsCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String responseText, int responseCode) {
            mDownloading.set(false);
            try {
                ProtocolsResponse protocolsResponse = App.GSON.fromJson(responseText, ProtocolsResponse.class);
                // A null response or status throws here and lands in the catch, which only prints
                // the trace.
                if (protocolsResponse.getStatus().equals("success")) {
                    if (protocolsResponse.getProtocols() == null) {
                        hideLoading();
                        setRefreshing(false);
                        modalInfo("Error: unable to interpret protocols");
                        return;
                    }
                    updateProtocols(protocolsResponse.getProtocols());
                    L.log("%d: number of protocols parsed", protocolsResponse.getProtocols().size());
                } else {
                    if (protocolsResponse.getNotice() != null) {
                        L.log("%s: error received from protocols api", protocolsResponse.getNotice());
                        schnack(protocolsResponse.getNotice(), ACTION_RETRY);
                    }
                    // The thrown exception only leads to the catch below; loading and refresh are
                    // cleared after it in both paths.
                    if (protocolsResponse.getStatus().equals("406")) {
                        schnack("Error 406. Please logout and login again.", ACTION_PROFILE);
                        throw new Exception("unsuccessful");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideLoading();
            setRefreshing(false);
        }

        @Override
        public void onError(final int responseCode, final String responseData) {
            mDownloading.set(false);
            setRefreshing(false);
            hideLoading();
            schnack(String.format("Error downloading protocols: %s", responseData), ACTION_RETRY);
        }
    };

    /**
     * The root view of this screen's layout must be the SwipeRefreshLayout, because mView is cast
     * to it.
     */
    public QuickProtocolsScreen(final App app, final MainActivity mainActivity) {

        super(app, mainActivity, Screen.QUICK_MEASUREMENT);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView;
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        mAdapter = new ProtocolAdapter(this);
        mRecyclerView = mView.findViewById(R.id.screen_quick_protocols_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mApplication, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mMainActivity));
    }

    /**
     * While a chain is running only the loading message is shown. Otherwise the list is copied
     * under App.PROTOCOL_LOCK, the adapter shows the preselected protocols, and a logged-in user
     * triggers a sync that honours the connection preference.
     */
    @Override
    public void onEnterScreen() {
        if (mDownloading.get()) {
            showLoading("Fetching Protocols for Quick Measurement");
            return;
        }

        synchronized (App.PROTOCOL_LOCK) {
            ArrayList<Protocol> protocols = mApplication.getProtocols();
            mProtocols.clear();
            mProtocols.addAll(protocols);
            updateAdapterProtocols(true, "");
            if (mApplication.isLoggedIn() && !mDownloading.get()) {
                if(protocols.isEmpty()){
                    showLoading("Fetching Protocols for Quick Measurement");
                }
                handleDownloads(false);
            }
        }
    }

    /**
     * mProtocols is refilled from the app afterwards rather than from the argument, so it mirrors
     * whatever the app stored. The adapter refresh is posted because callers may be web callbacks.
     */
    private void updateProtocols(ArrayList<Protocol> protocols) {
        mApplication.updateProtocols(protocols);
        mProtocols.clear();
        mProtocols.addAll(mApplication.getProtocols());
        postUpdateAdapterProtocols(true, "");
    }


    /**
     * Dispatches by snackbar label; unknown labels are ignored.
     */
    @Override
    public void onSnackActionPressed(final String action) {
        if (ACTION_ALLOW.equals(action)) {
            // Allow one-time override of inet connection preference.
            handleDownloads(true);
        } else if (ACTION_RETRY.equals(action)) {
            handleDownloads(false);
        } else if (ACTION_CHOOSE.equals(action)) {
            mMainActivity.showBtSelect();
        } else if (ACTION_PROFILE.equals(action)) {
            mMainActivity.navigateTo(Screen.PROFILE);
        }
    }

    /**
     * Marks the protocol as favourite and logs its JSON before checking the device, so those steps
     * also run when no device is selected.
     */
    @Override
    public void onProtocolSelected(final Protocol protocol) {
        mApplication.markProtocolFavorite(protocol);
        L.log("protocol selected: %s", protocol.getName());
        L.log("Taking Measurement");

        L.log(App.GSON.toJson(protocol));

        JsonElement jsonElement = App.GSON.toJsonTree(protocol);


        // The updated_at fields may be absent. Any lookup failure here is ignored because it only
        // affects logging.
        try {
            L.log("updated: %s", jsonElement.getAsJsonObject().get("updated_at").getAsString());
            L.log("macro updated: %s", jsonElement.getAsJsonObject().get("macro").getAsJsonObject().get("updated_at").getAsString());
        } catch(Exception e){}
        // Without a device the user is offered the Choose action, which opens device selection,
        // and the current protocol is left unchanged.
        if (mApplication.getMultispeqDevice() == null) {
            schnack("Please select MultispeQ Device for measurement", ACTION_CHOOSE);
            return;
        }
        mApplication.updateCurrentProtocol(protocol);
        mMainActivity.navigateTo(Screen.QUICK_MEASUREMENT_RESULT);
    }

    /**
     * Runs updateAdapterProtocols on the UI thread for callers that may be off it.
     */
    public void postUpdateAdapterProtocols(final boolean preselected, final String term) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAdapterProtocols(preselected, term);
            }
        });
    }

    /**
     * Builds the list from the app's protocols, not from mProtocols. Preselected protocols come
     * first and are passed to updateWithFavorites. A non-blank term then adds protocols whose name
     * or description contains it, ignoring case and skipping ones already added. Example:
     * preselected false with term "ph" shows only matches; preselected false with a blank term
     * shows an empty list.
     */
    public void updateAdapterProtocols(final boolean preselected, final String term) {
        ArrayList<Protocol> selected = new ArrayList<>();
        ArrayList<Protocol> all = new ArrayList<>(mApplication.getProtocols());

        if (preselected) {
            for (Protocol protocol : all) {
                if (protocol != null && protocol.isPreselected()) {
                    selected.add(protocol);
                }
            }
            mApplication.updateWithFavorites(selected);
        }
        if (!term.trim().isEmpty()) {
            for (Protocol protocol : all) {
                if (!selected.contains(protocol) && (protocol.getName().toLowerCase().contains(term.toLowerCase()) ||
                        protocol.getDescription().toLowerCase().contains(term.toLowerCase()))) {
                    selected.add(protocol);
                }
            }
        }
        mAdapter.update(selected);
    }

    /**
     * An empty term restores the preselected list and any other term shows only matches, so a term
     * made only of spaces yields an empty list.
     */
    @Override
    public void onSearch(String term) {
        postUpdateAdapterProtocols(term.isEmpty(), term);
    }
}
