/*
 * Checks a release endpoint for firmware newer than a given version and reports the result through
 * IFirmwareFetchCallback. fetch() stores the URL, file name and current version under mLock, sets
 * a pending flag and wakes task(), a loop that waits on that lock. task() clears the flag and
 * hands the values to fetchFirmware, which only queues a WebRequest on the WebEngine, so the
 * answer arrives later in the request callback. That callback reads the version from "tag_name",
 * compares it with the current version and searches "assets" for an entry whose name equals the
 * requested file name. A match becomes a one-element list of FirmwareRelease, with its local path
 * under the DataStore firmware directory; other outcomes shown here end in onNoFirmwareAvailable.
 */
package org.cyvotix.android.cyvotix.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

import org.cyvotix.android.cyvotix.Configuration;
import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.FirmwareRelease;
import org.cyvotix.android.cyvotix.store.DataStore;
import org.cyvotix.android.cyvotix.web.WebEngine;
import org.cyvotix.android.cyvotix.web.WebRequest;

public final class FirmwareFetcher extends BaseEngine {

    /**
     * Results reach the caller from the web request callback, not from fetch(); no path in this
     * class calls onError.
     */
    public interface IFirmwareFetchCallback {
        void onFirmwaresFetched(ArrayList<FirmwareRelease> firmwares);
        void onNoFirmwareAvailable();
        void onError();
    }


    private final IFirmwareFetchCallback mFirmwareFetchCallback;
    private final WebEngine mWebEngine;
    private final Configuration mConfiguration;
    private final DataStore mDataStore;


    /**
     * Each fetcher has its own lock, as it has its own request fields.
     */
    private final Object[] mLock = new Object[] {};
    /**
     * Set by fetch() and cleared by task(), always while holding mLock; it is a flag, not a queue,
     * so it records at most one outstanding request.
     */
    private boolean mPending;
    /**
     * These three request fields are written by fetch() and read by task(), both under mLock.
     */
    private String mUrl;
    private String mFileName;
    private float mFirmwareVersion;


    public FirmwareFetcher(IFirmwareFetchCallback callback, WebEngine webEngine, Configuration configuration, DataStore dataStore) {
        super();
        mFirmwareFetchCallback = callback;
        mWebEngine = webEngine;
        mConfiguration = configuration;
        mDataStore = dataStore;
    }


    /**
     * Waiting in a loop guards against wakeups that arrive without a request. fetchFirmware runs
     * while the lock is held, but it only queues a request, so fetch() callers are blocked only
     * briefly. Because the reply comes later, a new request can be sent before the previous one
     * has answered. The loop ends only when an exception, such as an interrupt during wait(),
     * propagates out.
     */
    @Override
    public void task() throws Exception {
        // A fetch() made while no thread is waiting stays pending until the worker comes back.
        // Back-to-back calls before the worker runs keep only the last URL, file name and version.
        while (true) {
            synchronized (mLock) {
                while (!mPending) {
                    mLock.wait();
                }
                // Cleared before sending, so the next pass waits until fetch() is called again.
                mPending = false;
                fetchFirmware(mUrl, mFileName, mFirmwareVersion);
            }
        }
    }


    /**
     * Builds the request with the shared Configuration; all parsing and reporting happen in the
     * callback once the response arrives.
     */
    private void fetchFirmware(String firmwareReleaseUrl, final String fileName, final float currentVersion) {
        WebRequest firmwareReleaseRequest = new WebRequest.Builder(firmwareReleaseUrl, mConfiguration)
                .callback(new WebRequest.IWebRequestCallback() {
                    @Override
                    public void onSuccess(String content, int responseCode) {
                        ArrayList<FirmwareRelease> firmwares = new ArrayList<>();
                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(content);

                        if (element.isJsonObject()) {
                            JsonObject rootObject = element.getAsJsonObject();
                            String versionTagName = rootObject.get("tag_name").getAsString();
                            String bodyInfo = rootObject.get("body").getAsString();

                            L.log("fetchFirmware: onSuccess: version tag_name: %s", versionTagName);

                            // Stays 0 only if parsing throws, and that path returns early, so the
                            // comparison below always sees a parsed value.
                            float newestVersion = 0f;

                            try {
                                // Examples: "v005" is stripped to "005" and parses to 5.0, while
                                // "1.2" parses to 1.2. A tag such as "v1.2.3" is not a valid
                                // float, so it is logged and reported as no firmware.
                                if (versionTagName.startsWith("v")) {
                                    // sometimes tag_name is something like "v005" instead of "005"
                                    newestVersion = Float.valueOf(versionTagName.substring(1));
                                }
                                else {
                                    newestVersion = Float.valueOf(versionTagName);
                                }
                            }
                            catch (Exception e) {
                                L.log("error parsing version from tag_name: %s", versionTagName);
                                mFirmwareFetchCallback.onNoFirmwareAvailable();
                                return;
                            }

                            // The comparison is numeric and strict: "010" (10.0) beats a current
                            // 9.0, but an equal version counts as no update.
                            if (newestVersion > currentVersion) {  // only update if version is newer, otherwise stop the process

                                if (rootObject.has("assets")) {
                                    JsonElement assetsElement = rootObject.get("assets");
                                    if (assetsElement.isJsonArray()) {
                                        boolean foundAsset = false;
                                        JsonArray assetsArray = assetsElement.getAsJsonArray();
                                        // Declared outside the loop, so after the break they hold
                                        // the values last read, which come from the matching asset
                                        // whenever it has those keys.
                                        String browserDownloadUrl = "";
                                        long fileSize = 0;
                                        String name = "";
                                        String updateTime = "";
                                        // Assets are scanned in order and the first whose name
                                        // equals fileName exactly (case-sensitive) is used.
                                        for (int index = 0; index < assetsArray.size(); index++) {
                                            if (!assetsArray.get(index).isJsonObject()) {
                                                // invalid json/api data from repo
                                                L.log("asset not json object");
                                                continue;
                                            }

                                            JsonObject assetObject = assetsArray.get(index).getAsJsonObject();
                                            if (assetObject.has("browser_download_url")) {
                                                browserDownloadUrl = assetObject.get("browser_download_url").getAsString();
                                                L.log("browser_download_url %s", browserDownloadUrl);
                                            }
                                            if (assetObject.has("size")) {
                                                try {
                                                    // A size that is not a number is logged and the
                                                    // previous value is kept.
                                                    fileSize = assetObject.get("size").getAsLong();
                                                }
                                                catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            if (assetObject.has("name")) {
                                                name = assetObject.get("name").getAsString();
                                            }
                                            if (assetObject.has("updated_at")) {
                                                updateTime = assetObject.get("updated_at").getAsString();
                                            }

                                            if (name.equals(fileName)) {
                                                foundAsset = true;
                                                break;
                                            }
                                        }

                                        if (foundAsset) {
                                            File hexFilePath = mDataStore.getFirmwareHexDir();
                                            // Example: tag "v005" with asset "fw.hex" gives
                                            // "v005_fw.hex" in the firmware directory, so files
                                            // from different releases do not overwrite each other.
                                            File file = new File(hexFilePath, String.format("%s_%s", versionTagName, name)); // uniquify name by version

                                            L.log("firmware file name: %s", file.getAbsolutePath());

                                            // The path is where the file is meant to be stored;
                                            // nothing is downloaded here.
                                            FirmwareRelease release = new FirmwareRelease(versionTagName, bodyInfo, browserDownloadUrl,
                                                    updateTime, fileSize, file.getAbsolutePath(), fileName);

                                            firmwares.add(release);
                                            // The list always holds exactly one release at this
                                            // point.
                                            mFirmwareFetchCallback.onFirmwaresFetched(firmwares);
                                        }
                                        else {
                                            L.log("no matching firmware available for %s", fileName);
                                            mFirmwareFetchCallback.onNoFirmwareAvailable();
                                        }
                                    }
                                    else {
                                        L.log("assets not available or not jsonarray");
                                        mFirmwareFetchCallback.onNoFirmwareAvailable();
                                    }
                                }
                                else { // no firmware available
                                    L.log("assets not available or not jsonarray");
                                    mFirmwareFetchCallback.onNoFirmwareAvailable();
                                }
                            }
                            else { // not newer firmware, so don't fetch
                                L.log("current version %f", currentVersion);
                                L.log("newest version %f", newestVersion);
                                L.log("already on the newest version");
                                mFirmwareFetchCallback.onNoFirmwareAvailable();
                            }
                        }
                        else {
                            L.log("response from repo firmware api not a json object");
                            mFirmwareFetchCallback.onNoFirmwareAvailable();
                        }
                    }


                    @Override
                    public void onError(int responseCode, String errorMessage) {
                        // Network and HTTP failures are reported as onNoFirmwareAvailable, so
                        // callers see them the same way as "no newer firmware".
                        mFirmwareFetchCallback.onNoFirmwareAvailable();
                    }
                }).build();

        L.log("sending firmware release request");

        // Returns right away; the callbacks above run once the WebEngine completes the request.
        mWebEngine.queue(firmwareReleaseRequest);
    }


    /**
     * Hands the work to the task() thread and returns at once.
     */
    public void fetch(String firmwareReleaseUrl, String fileName, float currentFirmwareVersion) {
        // Overwrites any request that task() has not yet taken, and notify() wakes the loop
        // waiting in task() if it is blocked in wait().
        synchronized (mLock) {
            mUrl = firmwareReleaseUrl;
            mFileName = fileName;
            mFirmwareVersion = currentFirmwareVersion;
            mPending = true;
            mLock.notify();
        }
    }
}
