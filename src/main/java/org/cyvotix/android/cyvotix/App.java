package org.cyvotix.android.cyvotix;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonStreamParser;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.communication.CommunicationEngine;
import org.cyvotix.android.cyvotix.communication.JsonStreamParsingEngine;
import org.cyvotix.android.cyvotix.communication.PacketStreamParser;
import org.cyvotix.android.cyvotix.connectivity.ConnectivityListener;
import org.cyvotix.android.cyvotix.gson.Adapters;
import org.cyvotix.android.cyvotix.js.JsEngine;
import org.cyvotix.android.cyvotix.logging.DebugLogEngine;
import org.cyvotix.android.cyvotix.logging.DebugServer;
import org.cyvotix.android.cyvotix.logging.ExceptionEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.FirmwareRelease;
import org.cyvotix.android.cyvotix.model.Measurement;
import org.cyvotix.android.cyvotix.model.MeasurementHeader;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.ProjectHash;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.model.User;
import org.cyvotix.android.cyvotix.screens.Screen;
import org.cyvotix.android.cyvotix.store.DataStore;
import org.cyvotix.android.cyvotix.store.NotificationStore;
import org.cyvotix.android.cyvotix.util.FileUtils;
import org.cyvotix.android.cyvotix.util.FirmwareFetcher;
import org.cyvotix.android.cyvotix.util.MeasurementComparator;
import org.cyvotix.android.cyvotix.util.NxDebugEngine;
import org.cyvotix.android.cyvotix.util.VersionUtils;
import org.cyvotix.android.cyvotix.web.WebEngine;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.url.WebEndpoint;

/**
 * Android Application Object
 * hold and retain objects across activities
 */
public final class App extends Application {

    /**
     * firmware repository url to fetch information about instrument firmwares from.
     */
    public static final String FIRMWARE_REPO_URL = "https://server.example/instruments.json";

    /**
     * flag that indicates if an activity of this application is in foreground
     */
    private static boolean isAppInForeground;

    /**
     * application instance, available to all classes
     */
    private static App instance;

    /**
     * notification storage
     */
    private static NotificationStore notificationStore;

    /**
     * background execution service
     */
    public final static Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * mock device for testing
     */
    public static final MultispeqDevice MOCK_DEVICE = new MultispeqDevice("Mulitspeq MOCK", "00:00:00:00:00:00:00:00", 1, "id-mock-multispeq", "2016-02-11", "mock-speq", "firmware-mock", null, 70, "mock");

    /**
     * bluetooth engine
     */
    private BluetoothEngine mBluetoothEngine;

    /**
     * current application screen
     */
    private Screen mScreen = Screen.PROJECTS;

    /**
     * internet allowed
     */
    private final AtomicBoolean mAllowInternet = new AtomicBoolean(true);

    /**
     * protocols
     */
    private final ArrayList<Protocol> mProtocols = new ArrayList<>();

    /**
     * current active protocol to send to instrument
     */
    private Protocol mCurrentProtocol = null;

    /**
     * project
     */
    private final ArrayList<Project> mProjects = new ArrayList<>();

    /**
     * active projects hashes
     */
    private final ArrayList<ProjectHash> mActiveProjectsHashes = new ArrayList<>();

    /**
     * measurements
     */
    private final ArrayList<MeasurementHeader> mMeasurements = new ArrayList<>();

    /**
     * logged in user
     */
    private User mUser;

    /**
     * current multispeq device we are connected to
     */
    private MultispeqDevice mMultispeqDevice = null;

    /**
     * webengine
     */
    private final WebEngine mWebEngine = new WebEngine();

    /**
     * sorting protocols lock
     */
    public static final Object[] PROTOCOL_LOCK = new Object[]{};

    /**
     * app update callback listener
     */
    private IUpdateAppCallback mUpdateAppCallback = null;

    /**
     * login registry
     */
    private LoginRegistry mLoginRegistry;

    /**
     * communication engine, used to send data to a connected multispeq instrument
     */
    private CommunicationEngine mCommunicationEngine;

    /**
     * javascript evaluation engine to postprocess protocols/macros
     */
    private JsEngine mJsEngine;

    /**
     * storage solution
     */
    private DataStore mDataStore;

    /**
     * application version information
     */
    private VersionChecker.VersionInformation mVersionInformation = null;

    /**
     * version checking engine
     */
    private VersionChecker mVersionChecker;

    /**
     * version checking callback, stores the parsed version information and reports versions newer
     * than this apk
     */
    private final VersionChecker.IVersionCallback mVersionCallback = new VersionChecker.IVersionCallback() {
        @Override
        public void onVersionInformationParsed(VersionChecker.VersionInformation versionInformation) {
            mVersionInformation = versionInformation;
            try {
                // A failed write is only logged, and the parsed information is still kept in
                // memory.
                mDataStore.persistVersion(mVersionInformation);
            } catch (IOException e) {
                L.log("error saving version information");
                e.printStackTrace();
            }
            L.log("%d: current apk version", BuildConfig.VERSION_CODE);
            L.log("%d: uploaded version", mVersionInformation.getCode());
            // Only a strictly higher version code is reported, and only when an update callback is
            // set. The information is persisted either way.
            if (versionInformation.getCode() > BuildConfig.VERSION_CODE && mUpdateAppCallback != null) {
                L.log("new version available");
                mUpdateAppCallback.onNewVersionFound(mVersionInformation);
            }
        }
    };

    /**
     * exception handler
     */
    private ExceptionEngine mExceptionEngine;

    /**
     * gson config for normal application
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

            .registerTypeAdapter(double.class, Adapters.DOUBLE_TYPE_ADAPTER)
            .registerTypeAdapter(Double.class, Adapters.DOUBLE_TYPE_ADAPTER)
            .registerTypeAdapter(int.class, Adapters.NUMBER_TYPE_ADAPTER)
            .registerTypeAdapter(Integer.class, Adapters.NUMBER_TYPE_ADAPTER)
            .registerTypeAdapter(long.class, Adapters.LONG_TYPE_ADAPTER)
            .registerTypeAdapter(Long.class, Adapters.LONG_TYPE_ADAPTER)
            .setPrettyPrinting()
            .create();

    /**
     * gson config for multispeq data lines
     * do not use pretty printing here
     */
    public static final Gson GSON_MULTISPEQ = new GsonBuilder()
            .create();

    /**
     * date format used for debug file names and log output
     */
    public static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

    /**
     * measurement comparator to sort measurements by age
     */
    private static final MeasurementComparator MEASUREMENT_COMPARATOR = new MeasurementComparator();

    /**
     * tag to store on a picasso download request
     */
    private static final Object[] PICASSO_TAG = new Object[]{};

    /**
     * firmware fetching engine
     */
    private FirmwareFetcher mFirmwareFetcher;

    /**
     * json stream parsing engine
     */
    private JsonStreamParsingEngine mJsonStreamParsingEngine;

    /**
     * debug server
     */
    private DebugServer mDebugServer;

    /**
     * packet stream parser
     */
    private PacketStreamParser mPacketStreamParser;

    /**
     * acknowledge callback of the packet stream parser, acknowledgements are ignored
     */
    private final PacketStreamParser.IAcknowledgeCallback mAcknowledgeCallback = new PacketStreamParser.IAcknowledgeCallback() {
        // Acknowledgements from the packet parser arrive here but are not acted on.
        @Override
        public void ack() {
        }

        @Override
        public void nack() {
        }
    };

    /**
     * server configuration
     */
    private final Configuration mConfiguration = new Configuration("https://server.example", 3);

    /**
     * nx debug engine
     */
    private NxDebugEngine mDebugEngine;

    /**
     * shared preferences identifier for favorites
     */
    private static final String PROJECT_FAVORITE_KEY = "favorites";

    /**
     * shared preferences identifier for protocol favorites
     */
    private static final String PROTOCOL_FAVORITE_KEY = "protocol_favorites";

    /**
     * debug log engine
     */
    private DebugLogEngine mDebugLogEngine;

    public LoginRegistry getLoginRegistry() {
        return mLoginRegistry;
    }

    /**
     * get the application instance
     *
     * @return application instance
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * check if an activity is in foreground
     *
     * @return true if an activity is in foreground
     */
    public static boolean isAppInForeground() {
        return App.isAppInForeground;
    }

    /**
     * update the foreground state of this application
     *
     * @param inForeground flag that indicates if an activity is visible
     */
    public static void setAppInForeground(boolean inForeground) {
        App.isAppInForeground = inForeground;
    }

    public BluetoothEngine getBluetoothEngine() {
        return mBluetoothEngine;
    }


    /**
     * called when the application is created.
     * this is the first method to be called.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so getInstance and getNotificationStore work for everything constructed below.
        instance = this;
        // Created eagerly, so after startup getNotificationStore does not build it lazily.
        notificationStore = new NotificationStore(getApplicationContext());
        mDebugEngine = new NxDebugEngine(this);

        //initialize logger
        L.log("onCreate in application called");

        // Evaluates the wifi-only setting before any engine starts. Until this call, internet use
        // counts as allowed.
        updateInternetConnection();

        // start the javascript engine
        mJsEngine = new JsEngine(this);
        mJsEngine.startEngine();

        //procedure to initialize the bluetooth engine
        mBluetoothEngine = new BluetoothEngine(this, null, mJsonCallback);
        // mJsonCallback and mCommunicationEngineListener are field initializers, which run before
        // onCreate, so they are non-null here even though they are declared further down.
        mBluetoothEngine.startEngine();

        //procedure to initialize web engine
        mWebEngine.setApp(this);
        mWebEngine.startEngine();

        //initialize communication engine
        mCommunicationEngine = new CommunicationEngine();
        mCommunicationEngine.setListener(mCommunicationEngineListener);
        mCommunicationEngine.startEngine();

        //set the base url
        mConfiguration.setBaseUrl("https://server.example");

        //initialize our data store
        try {
            // Everything below needs the data store, so if it cannot be created the process exits.
            mDataStore = new DataStore(this);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Fatal Error initializing Storage, please contact support", Toast.LENGTH_LONG).show();
            System.exit(0);
        }

        //read user from data store, user is null in case no user is available
        try {
            // Each read failure leaves its field null, which the rest of the class reads as no
            // user, no device or no version information.
            mUser = mDataStore.readUser();
        } catch (Exception e) {
            L.log("unable to read or parse user file, probably not logged in yet");
        }

        //read multispeq device from data store, multispeq device is null in case user has never connected to multispeq instrument
        try {
            mMultispeqDevice = mDataStore.readMultispeqDevice();
        } catch (Exception e) {
            L.log("unable to read or parse multispeq device file, probably never connected so far");
        }

        //read version information from datastore, null in case this is the first version the user
        try {
            mVersionInformation = mDataStore.readVersionInformation();
        } catch (Exception e) {
            L.log("unable to read or parse version information file, probably never connected so far");
        }

        //initialize version checker
        mVersionChecker = new VersionChecker(this, mVersionCallback);

        //setup login registry
        mLoginRegistry = new LoginRegistry(this, mWebEngine);

        //initialize the json stream parsing engine
        mJsonStreamParsingEngine = new JsonStreamParsingEngine(this, mJsonCallback);
        // Created before the packet stream parser, which is given this engine and forwards data
        // into it.
        mJsonStreamParsingEngine.startEngine();

        //initialize the packet stream parser
        mPacketStreamParser = new PacketStreamParser(mAcknowledgeCallback, mJsonStreamParsingEngine);
        mPacketStreamParser.startEngine();

        //instantiate and fire up the firmware fetching engine
        mFirmwareFetcher = new FirmwareFetcher(mFirmwareFetcherCallback, mWebEngine, mConfiguration, mDataStore);
        // Needs mDataStore, so it starts only after the data store exists.
        mFirmwareFetcher.startEngine();

    }

    /**
     * communication engine call to start listening to incoming messages from the MultispeQ device
     */
    private final CommunicationEngine.ICommunicationEngineListener mCommunicationEngineListener = new CommunicationEngine.ICommunicationEngineListener() {
        // Parses and logs each complete JSON value in the message. A parse error stops at that
        // point and is ignored, and values before it stay logged.
        @Override
        public void onMessageReceived(String message) {
            //attempt to parse out json, stream parser will accept
            //stream in, for instance in the case that we do not know the end if the stream
            try {
                JsonStreamParser jsonStreamParser = new JsonStreamParser(new StringReader(message));
                while (jsonStreamParser.hasNext()) {
                    JsonElement element = jsonStreamParser.next();
                    L.log("parsed element: %s", App.GSON.toJson(element));
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * get the current screen
     *
     * @return screen
     */
    public Screen getScreen() {
        return mScreen;
    }

    /**
     * set bluetooth callback for interface calls
     *
     * @param callback callback
     */
    public void setBluetoothCallback(BluetoothEngine.IBluetoothEngineCallback callback) {
        mBluetoothEngine.setCallback(callback);
    }

    public void bluetoothScan(boolean scan) {
        mBluetoothEngine.scan(scan);
    }

    public void bluetoothConnect(BluetoothDevice device) {
        mBluetoothEngine.connect(device);
    }

    public void bluetoothConnect(String address) {
        mBluetoothEngine.connect(address);
    }


    public boolean bluetoothWrite(byte[] bytes) {
        return mBluetoothEngine.write(bytes);
    }

    public void bluetoothClose() {
        mBluetoothEngine.cancel();
    }

    public boolean bluetoothIsConnected() {
        return mBluetoothEngine.isConnected();
    }

    public CommunicationEngine getCommunicationEngine() {
        return mCommunicationEngine;
    }

    /**
     * login. wrapper
     *
     * @param email
     * @param password
     * @param loginCallback
     */
    public void webEngineLogin(String email, String password, WebRequest.IWebRequestCallback loginCallback) {
        mLoginRegistry.login(email, password, loginCallback);
    }

    public DataStore getDataStore() {
        return mDataStore;
    }

    /**
     * set user
     *
     * @param newUser
     */
    public synchronized void setUser(User newUser) {
        mUser = newUser;
    }

    /**
     * get user
     *
     * @return logged in user or null
     */
    public synchronized User getLoggedInUser() {
        return mUser;
    }

    /**
     * get logged in state
     * <p/>
     * logged in state meaning that a mUser credential has been
     * downloaded from the server and stored on the device
     *
     * @return true=logged in, false=not logged in
     */
    public synchronized boolean isLoggedIn() {
        return mUser != null;
    }


    /**
     * request/download projects
     *
     * @param projectsCallback callback for this specific request
     */
    public void downloadProjects(WebRequest.IWebRequestCallback projectsCallback) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        // Requires a logged-in user. getLoggedInUser returns null after logout, and this call then
        // throws. The same holds for every request builder below.
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.MY_PROJECTS, mConfiguration)
                .params(params)
                .callback(projectsCallback)
                .build();
        mWebEngine.queue(request);
    }


    /**
     * request/download projects
     *
     * @param projectsCallback callback for this specific request
     */
    public void downloadSelectedProjects(WebRequest.IWebRequestCallback projectsCallback, ArrayList<Long> remoteProjectsIds) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());

        // Ids are joined with a trailing comma, so [3, 7] gives "3,7,". An empty list gives an
        // empty string.
        StringBuilder idsBuilder = new StringBuilder();
        for (Long remoteProjectId : remoteProjectsIds) {
            idsBuilder.append(remoteProjectId).append(",");
        }
        params.put("ids", idsBuilder.toString());

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.MY_PROJECTS, mConfiguration)
                .params(params)
                .callback(projectsCallback)
                .build();
        mWebEngine.queue(request);
    }


    /**
     * request/download protocols
     *
     * @param protocolsCallback callback for this specific request
     */
    public void downloadProtocols(WebRequest.IWebRequestCallback protocolsCallback) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());
        params.put("client", "mobile");
        params.put("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.PROTOCOLS, mConfiguration)
                .params(params)
                .callback(protocolsCallback)
                .build();
        mWebEngine.queue(request);
    }


    /**
     * request/download protocol hashes
     *
     * @param protocolsCallback callback for this specific request
     */
    public void downloadProtocolsHashes(WebRequest.IWebRequestCallback protocolsCallback, long pageNumber) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());
        params.put("all", "1");
        params.put("page", String.valueOf(pageNumber));
        params.put("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.PROTOCOLS_HASHES, mConfiguration)
                .params(params)
                .callback(protocolsCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * download protocols for remote id
     *
     * @param protocolsCallback
     * @param remoteProtocolIds
     */
    public void downloadSelectedProtocols(WebRequest.IWebRequestCallback protocolsCallback, ArrayList<Long> remoteProtocolIds) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());

        StringBuilder idsBuilder = new StringBuilder();
        for (Long remoteProtocolId : remoteProtocolIds) {
            idsBuilder.append(remoteProtocolId).append(",");
        }
        params.put("ids", idsBuilder.toString());


        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.PROTOCOLS, mConfiguration)
                .params(params)
                .callback(protocolsCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * download user information
     *
     * @param projectCallback callback to receive the request
     */
    public void downloadUser(WebRequest.IWebRequestCallback projectCallback) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());
        params.put("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.USER, mConfiguration)
                .params(params)
                .callback(projectCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * download all active projects hashes
     *
     * @param projectCallback project callback
     */
    public void downloadActiveProjectsHashes(WebRequest.IWebRequestCallback projectCallback) {

        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());
        params.put("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.ACTIVE_PROJECTS_HASHES, mConfiguration)
                .params(params)
                .callback(projectCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * discover projects on server
     *
     * @param searchCallback callback to receive the request
     * @param page           page to search for
     */
    public void discoverProjects(WebRequest.IWebRequestCallback searchCallback, long page) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());
        params.put("all", "1");
        params.put("page", String.valueOf(page));
        params.put("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.ALL_PROJECTS, mConfiguration)
                .params(params)
                .callback(searchCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * search projects
     *
     * @param searchCallback callback to receive the request
     * @param keyword        keyword to search for
     */
    public void searchProjects(WebRequest.IWebRequestCallback searchCallback, String keyword, long page) {
        //build params
        HashMap<String, String> params = new HashMap<>();
        params.put("user_email", getLoggedInUser().getEmail());
        params.put("user_token", getLoggedInUser().getAuthToken());
        try {
            // UTF-8 is always supported, so the catch is not expected to run. If it did, the
            // request would be dropped without calling the callback.
            params.put("keyword", URLEncoder.encode(keyword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            L.log("searchProjects: URLEncoder exception");
            return;
        }
        params.put("page", String.valueOf(page));
        params.put("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.SEARCH, mConfiguration)
                .params(params)
                .callback(searchCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * join a project
     *
     * @param joinCallback callback triggered when the request is completed/canceled
     * @param projectId    project id to join
     */
    public void joinProject(WebRequest.IWebRequestCallback joinCallback, int projectId) {
        //query string params
        HashMap<String, String> paramsQs = new HashMap<>();
        // The project id goes in the query string and the credentials in the JSON body.
        paramsQs.put("project_id", String.valueOf(projectId));

        //body params
        JsonObject body = new JsonObject();
        body.addProperty("user_email", getLoggedInUser().getEmail());
        body.addProperty("user_token", getLoggedInUser().getAuthToken());
        body.addProperty("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.PROJECT_JOIN, mConfiguration)
                .params(paramsQs)
                .callback(joinCallback)
                .body(GSON.toJson(body))
                .build();
        mWebEngine.queue(request);
    }

    /**
     * leave a project
     *
     * @param leaveCallback callback triggered when the request is completed/canceled
     * @param projectId     project id to leave
     */
    public void leaveProject(WebRequest.IWebRequestCallback leaveCallback, int projectId) {
        //query string params
        HashMap<String, String> paramsQs = new HashMap<>();
        paramsQs.put("project_id", String.valueOf(projectId));

        //body params
        JsonObject body = new JsonObject();
        body.addProperty("user_email", getLoggedInUser().getEmail());
        body.addProperty("user_token", getLoggedInUser().getAuthToken());
        body.addProperty("format", "json");

        //build web request
        WebRequest request = new WebRequest.Builder(WebEndpoint.PROJECT_LEAVE, mConfiguration)
                .params(paramsQs)
                .callback(leaveCallback)
                .body(GSON.toJson(body))
                .build();
        mWebEngine.queue(request);
    }

    /**
     * upload a measurement to the server
     *
     * @param measurement      measurement to be uploaded to the server
     * @param uploadDataCallback callback triggered when the request is completed/canceled
     */
    public void uploadMeasurement(final Measurement measurement, final WebRequest.IWebRequestCallback uploadDataCallback) {
        // run the long running task to base64 all images and to create our json data body in background
        new Thread(() -> {
            //query string params
            HashMap<String, String> paramsQs = new HashMap<>();
            // Runs on a new thread per call rather than on EXECUTOR, so several uploads can be
            // built and queued in any order.
            paramsQs.put("project_id", "" + measurement.getProjectId());

            //body params
            JsonObject body = new JsonObject();
            body.addProperty("user_email", getLoggedInUser().getEmail());
            body.addProperty("user_token", getLoggedInUser().getAuthToken());

            //encode all images from filenames if they have not been encoded yet
            measurement.encodeImages(App.this);
            // Runs after the images are encoded and before toJsonTree, because the added times
            // must be in the measurement when it is serialized.
            fixMeasurementTimes(measurement);
            JsonElement dataJsonElement = GSON.toJsonTree(measurement);
            // The project id travels as the project_id query parameter instead, and uploaded and
            // user are kept out of the uploaded data.
            dataJsonElement.getAsJsonObject().remove("project-id");
            dataJsonElement.getAsJsonObject().remove("uploaded");
            dataJsonElement.getAsJsonObject().remove("user");

            //replace missing or empty firmware version with actual or mock tag (avoids issues on server)
            String firmwareVersion;
            // GSON does not serialize null fields, so a null firmware version is absent and caught
            // by has(). An empty string is replaced as well. Without device_firmware the value
            // becomes "mock-version".
            if (!dataJsonElement.getAsJsonObject().has("firmware_version") || dataJsonElement.getAsJsonObject().get("firmware_version").getAsString().isEmpty()) {

                //get from device firmware instead if it exists
                if (dataJsonElement.getAsJsonObject().has("device_firmware")) {
                    firmwareVersion = dataJsonElement.getAsJsonObject().get("device_firmware").getAsString();
                } else {
                    firmwareVersion = "mock-version";
                }
                dataJsonElement.getAsJsonObject().addProperty("firmware_version", firmwareVersion);
            }

            //remove empty user_answers
            if (dataJsonElement.getAsJsonObject().has("user_answers") && dataJsonElement.getAsJsonObject().get("user_answers").getAsJsonObject().entrySet().size() == 0) {
                dataJsonElement.getAsJsonObject().remove("user_answers");
                L.log("removed user answers from json, since they are empty");
            }
            dataJsonElement.getAsJsonObject().addProperty("app_os", "android");
            dataJsonElement.getAsJsonObject().addProperty("app_name", BuildConfig.VERSION_NAME);
            dataJsonElement.getAsJsonObject().addProperty("app_version", BuildConfig.VERSION_CODE);
            // Reads as brand, device and Android release joined by single spaces.
            dataJsonElement.getAsJsonObject().addProperty("app_device", String.format(Locale.getDefault(), "%s %s %s", Build.BRAND, Build.DEVICE, Build.VERSION.RELEASE));

            //add json element to body
            body.add("data", dataJsonElement);


            L.log("sending measurement to server");
            L.log(GSON_MULTISPEQ.toJson(dataJsonElement));

            //build web request
            WebRequest request = new WebRequest.Builder(WebEndpoint.UPLOAD, mConfiguration)
                    .params(paramsQs)
                    .callback(uploadDataCallback)
                    .body(GSON.toJson(body))
                    .build();
            mWebEngine.queue(request);

        }).start();
    }

    /**
     * adds a timestamp to all missing data points, given the timestamp of the first data point
     *
     * @param measurement measurement to process
     */
    private void fixMeasurementTimes(Measurement measurement) {
        L.log("checking measurement for time fix");

        //return the nested samples list
        JsonArray dataSamples = measurement.getDataSamples();
        // Requires at least one sample, and the first one must have a "time". An empty array or a
        // first sample without time throws here. When samples are nested, the first element is
        // itself an array and its first entry supplies the time.
        JsonElement firstSample = dataSamples.get(0).isJsonArray() ? dataSamples.get(0).getAsJsonArray().get(0) : dataSamples.get(0);
        long firstTimestamp = firstSample.getAsJsonObject().get("time").getAsLong();
        L.log("data size: %d, timestamp of first sample: %d", dataSamples.size(), firstTimestamp);

        // Index 0 is the source of the timestamp and is skipped, and every later element must be
        // an object. Example: the first time is 1700 and sample 3 has none, so sample 3 gets time
        // 1700.
        for (int i = 1; i < dataSamples.size(); i++) {
            if (!dataSamples.get(i).getAsJsonObject().has("time")) {
                L.log("added timestamp to measurement with project id %d", measurement.getProjectId());
                dataSamples.get(i).getAsJsonObject().addProperty("time", firstTimestamp);
            }
        }

        //check if data samples is an array, and fix samples if there are samples without a timestamp
        if (dataSamples.get(0).isJsonArray()) {
            JsonArray firstArray = dataSamples.get(0).getAsJsonArray();
            for (int i = 0; i < firstArray.size(); i++) {
                if (!firstArray.get(i).getAsJsonObject().has("time")) {
                    L.log("added timestamp to measurement with project id %d", measurement.getProjectId());
                    firstArray.get(i).getAsJsonObject().addProperty("time", firstTimestamp);
                }
            }
        }
    }

    /**
     * load project information from local datastore
     */
    public void loadProjectsFromStorage() {
        mProjects.clear();
        try {
            mProjects.addAll(mDataStore.readProjects());
            orderProjectFavorites();
        } catch (Exception e) {
            L.log("unable to load projects file from data store, probably not created yet.");
        }
    }

    public void loadProtocolsFromStorage() {
        synchronized (PROTOCOL_LOCK) {
            mProtocols.clear();
            try {
                mProtocols.addAll(mDataStore.readProtocols());
                orderProtocolFavorites();
            } catch (Exception e) {
                L.log("unable to load protocols file from data store, probably not created yet.");
            }
        }
    }

    public void loadActiveProjectsHashesFromStorage() {
        mActiveProjectsHashes.clear();
        try {
            mActiveProjectsHashes.addAll(mDataStore.readActiveProjectsHashes());
        } catch (Exception e) {
            L.log("unable to load active projects hashes from data store, probably not created yet.");
        }
    }

    /**
     * A null list also clears the stored copy. An empty list is persisted as empty.
     */
    public void updateActiveProjectsHashes(ArrayList<ProjectHash> activeProjectsHashes) {
        mActiveProjectsHashes.clear();
        if (activeProjectsHashes == null) {
            mDataStore.clearActiveProjectsHashes();
            return;
        }
        mActiveProjectsHashes.addAll(activeProjectsHashes);

        try {
            mDataStore.persistActiveProjectsHashes(activeProjectsHashes);
        } catch (IOException e) {
            L.log("error persisting active projects hashes in data store");
            e.printStackTrace();
        }
    }

    /**
     * A null list also clears the stored copy. An empty list is persisted as empty and leaves
     * nothing to reorder.
     */
    public void updateProjects(ArrayList<Project> projects) {
        mProjects.clear();
        if (projects == null) {
            mDataStore.clearProjects();
            return;
        }

        mProjects.addAll(projects);
        orderProjectFavorites();

        //store projects to our local provided data store
        try {
            mDataStore.persistProjects(projects);
        } catch (IOException e) {
            L.log("error persisting projects in datastore");
            e.printStackTrace();
        }
    }

    /**
     * list of all available projects
     *
     * @return projects for this mUser
     */
    public ArrayList<Project> getProjects() {
        return mProjects;
    }

    /**
     * pre cache project thumbs
     */
    public void prefetchProjectThumbs() {
        // Iterates over a copy, so a change to mProjects during the loop does not break the
        // iteration.
        for (Project project : new ArrayList<>(mProjects)) {
            getPicasso(project.getProjectImage().getThumb()).fetch();
        }
    }

    /**
     * perform logout procedure. clears cached projects, protocols, user and project favorites
     */
    public void logout() {
        //clear datastore
        mDataStore.clearProjects();
        mDataStore.clearUser();
        mDataStore.clearProtocols();

        //reset everything
        mProjects.clear();
        synchronized (PROTOCOL_LOCK) {
            mProtocols.clear();
        }

        // Resets project favorites only. Protocol favorites stay stored.
        clearFavorites();

        mLoginRegistry.logout();
        mUser = null;
    }

    /**
     * check if internet use is allowed
     * check if user has requested to use the web only over wifi
     *
     * @return true if internet use is allowed
     */
    public boolean isInetAllowed() {
        return mAllowInternet.get();
    }

    /**
     * get picasso configured to load images from cache only
     * when internet use is not allowed
     *
     * @param url url to load picture from
     * @return request creator
     */
    public RequestCreator getPicasso(String url) {
        // With internet disallowed, Picasso serves only cached images, so uncached ones fail to
        // load. The shared tag marks all requests made here.
        if (mAllowInternet.get()) {
            return Picasso.get().load(url).tag(PICASSO_TAG);
        } else {
            return Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).tag(PICASSO_TAG);
        }
    }

    /**
     * user registation
     */
    public void registerUser() {

        String url = mConfiguration.getBaseUrl() + "/users/sign_up";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = getPackageManager();
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context. If
        // no app can open the url, nothing happens.
        List activities = packageManager.queryIntentActivities(i, 0);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            startActivity(i);
        }
    }

    /**
     * get the current connected cyvotix device
     *
     * @return multispeq device or null
     */
    public MultispeqDevice getMultispeqDevice() {
        return mMultispeqDevice;
    }

    public void updateMultispeq(MultispeqDevice multispeqDevice) {
        mMultispeqDevice = multispeqDevice;
        try {
            mDataStore.persistMultispeq(mMultispeqDevice);
        } catch (IOException e) {
            L.log("error saving multispec file");
            e.printStackTrace();
        }
    }

    public void clearMultispeq() {
        mMultispeqDevice = null;
        mDataStore.clearMultispeq();
    }

    /**
     * set the json callback to handle json responses/events from bluetooth device
     *
     * @param jsonCallback json callback
     */
    public void setJsonCallback(BluetoothEngine.IJsonCallback jsonCallback) {
        // Only one activity callback is held. A new one replaces the old, and null stops
        // forwarding.
        mActivityCallback = jsonCallback;
    }

    /**
     * generic callback passed to activities
     */
    private BluetoothEngine.IJsonCallback mActivityCallback = null;

    /**
     * internal callback, used by connection class, that forwards json callbacks to activities
     */
    private final BluetoothEngine.IJsonCallback mJsonCallback = new BluetoothEngine.IJsonCallback() {
        @Override
        public void onNewJsonParsed(JsonElement jsonElement) {
            L.log("App: received json element from bluetooth\n" + jsonElement);
            if (mActivityCallback != null) {
                mActivityCallback.onNewJsonParsed(jsonElement);
            }
        }

        @Override
        public void onPlainTextParsed(String plainText) {
            if (mActivityCallback != null) {
                mActivityCallback.onPlainTextParsed(plainText);
            }
        }

        @Override
        public void onCrcError(JsonObject json, String crcCalculated, String crcReceived) {
            if (mActivityCallback != null) {
                mActivityCallback.onCrcError(json, crcCalculated, crcReceived);
            }
        }

        @Override
        public void onJsonMalformed() {
            L.log("malformed json received");
            // The cancel request goes to the device before the activity hears about the malformed
            // data.
            mBluetoothEngine.write(BluetoothEngine.CYVOTIX_REQUEST_CANCEL);
            if (mActivityCallback != null) {
                mActivityCallback.onJsonMalformed();
            }
        }
    };

    public ArrayList<Protocol> getProtocols() {
        return mProtocols;
    }

    /**
     * update/set the list of protocols available to this user
     *
     * @param protocols protocols
     */
    public void updateProtocols(ArrayList<Protocol> protocols) {

        // Clearing, adding, reordering and persisting all happen under PROTOCOL_LOCK, so readers
        // wait for the disk write. Unlike updateProjects, a null list is not handled and addAll
        // throws.
        synchronized (PROTOCOL_LOCK) {
            //replace current protocols with passed protocols
            mProtocols.clear();
            mProtocols.addAll(protocols);
            orderProtocolFavorites();

            //store protocols for later use/caching
            try {
                mDataStore.persistProtocols(protocols);
            } catch (IOException e) {
                L.log("error persisting protocols in datastore");
                e.printStackTrace();
            }
        }
    }

    /**
     * fetch all releases for a version check
     *
     * @param iWebRequestCallback callback
     */
    public void fetchVersion(WebRequest.IWebRequestCallback iWebRequestCallback) {
            WebRequest request = new WebRequest.Builder(WebEndpoint.VERSION_GIT_ALL_RELEASES, mConfiguration).callback(iWebRequestCallback).build();
            mWebEngine.queue(request);
    }

    /**
     * get the current active protocol that is to be sent to the multispeq device
     * once the ready state has been reported by the multispeq device
     *
     * @return protocol
     */
    public Protocol getCurrentProtocol() {
        return mCurrentProtocol;
    }

    /**
     * update the current active protocol
     *
     * @param protocol protocol
     */
    public void updateCurrentProtocol(Protocol protocol) {
        mCurrentProtocol = protocol;
    }

    /**
     * get the engine for javascript evaluation
     *
     * @return evaluation engine
     */
    public JsEngine getJsEngine() {
        return mJsEngine;
    }

    /**
     * evaluate a macro
     *
     * @param data                data to inject into macro to postprocess on
     * @param macro               macro that operates on mData to produce desired output
     * @param macroEvaluationCallback callback called when evaluation succeeds or fails
     */
    public void evaluateMacro(JsonObject data, String macro, JsEngine.IEvalCallback macroEvaluationCallback) {
        // Data is serialized compactly and pasted into the script as a JavaScript literal. The
        // macro must use return to produce a result, and a thrown error comes back as a string
        // starting with "error ".
        mJsEngine.eval(wrap(GSON_MULTISPEQ.toJson(data), macro), macroEvaluationCallback);
    }

    /**
     * shared buffer used to build wrapped macros
     */
    private static final StringBuilder builder = new StringBuilder(10000);

    /**
     * wrap macro with try catch, to return errors as javascript strings
     *
     * @param data  json data
     * @param macro the script to wrap
     * @return wrapped data and macro
     */
    private static String wrap(String data, String macro) {
        // The builder is static and shared, so wrap must not run on two threads at once.
        // setLength(0) keeps its capacity. Example: data {"a":1} and macro "return json.a;" give
        // (function run(){try{var json = {"a":1};return json.a;}catch(err){return "error
        // "+err.stack;}})();
        builder.setLength(0);
        return builder
                .append("(function run(){")
                .append("try{")
                .append("var json = ").append(data).append(";")
                .append(macro)
                .append("}catch(err){")
                .append("return \"error \"+err.stack;")
                .append("}")
                .append("})();")
                .toString();
    }

    /**
     * set update-app callback to communicate updates to a activity
     *
     * @param updateAppCallback
     */
    public void setUpdateAppCallback(IUpdateAppCallback updateAppCallback) {
        mUpdateAppCallback = updateAppCallback;
    }


    /**
     * application update callback
     * only one callback is supported, callback can be null
     */
    public interface IUpdateAppCallback {
        void onNewVersionFound(VersionChecker.VersionInformation versionInformation);
    }

    /**
     * check for a new version
     */
    public void checkForUpdate() {
            mVersionChecker.checkForNewVersion();
    }

    /**
     * let the current multispeq device go asleep
     */
    public void offDevice() {
        bluetoothWrite("sleep".getBytes());
    }

    /**
     * change the server settings
     *
     * @param serverUrl         base server endpoint url
     * @param webEngineApiLevel level: this is the api level of the back end
     */
    public void setServerConfiguration(String serverUrl, int webEngineApiLevel) {
        mConfiguration.setBaseUrl(serverUrl);
        mConfiguration.setWebApiLevel(webEngineApiLevel);
        // Switching servers empties the cached protocols and projects, both in memory and on disk.
        updateProtocols(new ArrayList<Protocol>());
        updateProjects(new ArrayList<Project>());
    }

    /**
     * place lately used projects at the top of the list
     */
    public void orderProjectFavorites() {
        // Stored favorites are oldest first, and each one found is moved to the front in that
        // order, so the newest ends up on top. Example: favorites [4, 9] and list [1, 4, 9] give
        // [4, 1, 9], then [9, 4, 1]. Ids not in the list are skipped.
        String favorites = PreferenceManager.getDefaultSharedPreferences(this).getString(PROJECT_FAVORITE_KEY, "[]");

        // The stored value must be a JSON array of integer ids, otherwise getAsJsonArray or
        // getAsInt throws.
        JsonArray favoritesArray = new JsonParser().parse(favorites).getAsJsonArray();
        ArrayList<Project> projectsToReorder = new ArrayList<>();
        for (int i = 0; i < favoritesArray.size(); i++) {
            Project favoriteProject = projectFromId(favoritesArray.get(i).getAsInt());
            if (favoriteProject != null) {
                projectsToReorder.add(favoriteProject);
            }
        }

        for (Project project : projectsToReorder) {
            mProjects.remove(project);
            mProjects.add(0, project);
        }
    }

    /**
     * place lately used protocols at the top
     */
    public void orderProtocolFavorites() {
        synchronized (PROTOCOL_LOCK) {
            String favorites = PreferenceManager.getDefaultSharedPreferences(this).getString(PROTOCOL_FAVORITE_KEY, "[]");

            JsonArray favoritesArray = new JsonParser().parse(favorites).getAsJsonArray();
            ArrayList<Protocol> protocolsToReorder = new ArrayList<>();
            for (int i = 0; i < favoritesArray.size(); i++) {
                Protocol favoriteProtocol = protocolFromId(favoritesArray.get(i).getAsInt());
                if (favoriteProtocol != null) {
                    protocolsToReorder.add(favoriteProtocol);
                }
            }

            for (Protocol protocol : protocolsToReorder) {
                mProtocols.remove(protocol);
                mProtocols.add(0, protocol);
            }
        }
    }


    /**
     * add favorite protocols that are missing to the front of the given list
     *
     * @param protocols
     */
    public void updateWithFavorites(ArrayList<Protocol> protocols) {
        // Favorites are looked up in the current protocol list. Any not already in the given list
        // are inserted at its front, so the argument is changed.
        String favorites = PreferenceManager.getDefaultSharedPreferences(this).getString(PROTOCOL_FAVORITE_KEY, "[]");

        JsonArray favoritesArray = new JsonParser().parse(favorites).getAsJsonArray();
        ArrayList<Protocol> protocolsToReorder = new ArrayList<>();
        for (int i = 0; i < favoritesArray.size(); i++) {
            Protocol favoriteProtocol = protocolFromId(favoritesArray.get(i).getAsInt());
            if (favoriteProtocol != null) {
                protocolsToReorder.add(favoriteProtocol);
            }
        }

        for (Protocol protocol : new ArrayList<>(protocolsToReorder)) {
            if (protocols.contains(protocol)) {
                protocolsToReorder.remove(protocol);
                protocolsToReorder.add(0, protocol);
            } else {
                protocols.add(0, protocol);
            }
        }
    }

    /**
     * find the project with the given id
     *
     * @param id identifier
     * @return index. -1 is not found
     */
    private int indexOfProject(int id) {
        for (int i = 0; i < mProjects.size(); i++) {
            if (mProjects.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * get project by id
     *
     * @param id identifier
     * @return project or null if not found
     */
    private Project projectFromId(int id) {
        for (Project project : mProjects) {
            if (project.getId() == id) {
                return project;
            }
        }
        return null;
    }

    /**
     * find protocol by id
     *
     * @param id identifier
     * @return protocol or null if not found
     */
    private Protocol protocolFromId(int id) {
        synchronized (PROTOCOL_LOCK) {
            for (Protocol protocol : mProtocols) {
                if (protocol.getId() == id) {
                    return protocol;
                }
            }
            return null;
        }
    }

    /**
     * clear the project favorites from shared preferences
     */
    private void clearFavorites() {
        // commit writes synchronously, so the favorites are cleared before this returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PROJECT_FAVORITE_KEY, "[]").commit();
    }


    /**
     * mark a project as being used
     * it will then be placed close the the top of the list
     */
    public void markProjectFavorite(Project project) {
        L.log("index of project: %d", mProjects.indexOf(project));
        // indexOf returns -1 for a project not in the list, so such a project is ignored too.
        // Positions 0 to 5 are left alone.
        if (mProjects.indexOf(project) <= 5) {
            //early exit: projects is not far enough down the list to matter
            return;
        }
        //reorder projects list
        mProjects.remove(project);
        mProjects.add(0, project);

        //reorder favorites
        String favorites = PreferenceManager.getDefaultSharedPreferences(this).getString(PROJECT_FAVORITE_KEY, "[]");

        JsonArray favoritesArray = new JsonParser().parse(favorites).getAsJsonArray();
        // Keeps at most six ids. At six, the oldest is dropped before the new id is appended. The
        // same id can be stored twice, which ordering tolerates since each move removes before it
        // re-adds.
        if (favoritesArray.size() > 5) {
            favoritesArray.remove(0);
        }
        favoritesArray.add(project.getId());

        //store updated favorites
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PROJECT_FAVORITE_KEY, GSON_MULTISPEQ.toJson(favoritesArray)).commit();
    }

    /**
     * mark a protocol as being used
     *
     * @param protocol protocol
     */
    public void markProtocolFavorite(Protocol protocol) {

        synchronized (PROTOCOL_LOCK) {
            L.log("index of protocol: %d", mProtocols.indexOf(protocol));
            // Same rules as markProjectFavorite, done under PROTOCOL_LOCK so the list and the
            // stored favorites change together.
            if (mProtocols.indexOf(protocol) <= 5) {
                //early exit: protocol is not far enough down the list to matter
                return;
            }
            //reorder protocols list
            mProtocols.remove(protocol);
            mProtocols.add(0, protocol);

            //reorder favorites
            String favorites = PreferenceManager.getDefaultSharedPreferences(this).getString(PROTOCOL_FAVORITE_KEY, "[]");

            JsonArray favoritesArray = new JsonParser().parse(favorites).getAsJsonArray();
            if (favoritesArray.size() > 5) {
                favoritesArray.remove(0);
            }
            favoritesArray.add(protocol.getId());

            //store updated favorites
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PROTOCOL_FAVORITE_KEY, GSON_MULTISPEQ.toJson(favoritesArray)).commit();
        }
    }

    public void updateInternetConnection() {
        ConnectivityListener.Connection connectivity = ConnectivityListener.getConnectionType(this);
        boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.settings_connection_wifionly), false);
        // Disconnected is treated like mobile. A connection type not listed leaves the flag as it
        // was.
        switch (connectivity) {
            case WIFI:
                L.log("enabling download");
                mAllowInternet.set(true);
                break;
            case DISCONNECTED:
            case MOBILE: {
                if (wifiOnly) {
                    L.log("disabling download");
                    mAllowInternet.set(false);
                } else {
                    L.log("enabling download");
                    mAllowInternet.set(true);
                }
                break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so secondary dex classes are available when
        // onCreate starts.
        MultiDex.install(this);

    }

    public Project getProjectById(int remoteId) {
        for (Project project : mProjects) {
            if (project.getId() == remoteId) {
                return project;
            }
        }
        return null;
    }

    public Protocol getProtocolById(int remoteId) {
        synchronized (PROTOCOL_LOCK) {
            for (Protocol protocol : mProtocols) {
                if (protocol.getId() == remoteId) {
                    return protocol;
                }
            }
            return null;
        }
    }

    /**
     * store a new measurement to disk and add it to the front of the measurement list
     *
     * @param measurement measurement instance to store on disk
     * @throws IOException              storing failed
     * @throws IllegalArgumentException storing was rejected by the data store
     */
    public void storeMeasurement(Measurement measurement) throws IOException, IllegalArgumentException {
        // Stored first, so a failed write leaves the in-memory list unchanged.
        mDataStore.storeMeasurement(measurement, false);
        mMeasurements.add(0, measurement);
    }


    /**
     * update an existing measurement in storage
     *
     * @param measurement measurement to be replaced
     * @throws IOException              storing failed
     * @throws IllegalArgumentException storing was rejected by the data store
     */
    public void updateMeasurement(Measurement measurement) throws IOException, IllegalArgumentException {
        mDataStore.storeMeasurement(measurement, true);
    }

    /**
     * load measurements from datastore
     */
    public void loadMeasurementHeaders(OnHeadersLoadedListener listener) {
        mDataStore.loadMeasurements(measurementHeaders -> {
            // With no logged-in user the list ends up empty. Headers without user info are always
            // kept, and others only when their user equals the current user id as a string.
            mMeasurements.clear();

            ArrayList<MeasurementHeader> filtered = new ArrayList<>();

            // filter out measurements based on user
            if (mUser != null) {
                for (MeasurementHeader measurementHeader : measurementHeaders) {
                    // always add measurements without user info
                    if (measurementHeader.getUser() == null) {
                        filtered.add(measurementHeader);
                        continue;
                    }
                    // only add measurements which match the current user id
                    if (("" + mUser.getId()).equals(measurementHeader.getUser())) {
                        filtered.add(measurementHeader);
                    }
                }
            }

            mMeasurements.addAll(filtered);

            for (MeasurementHeader header : mMeasurements) {
                L.log("loaded measurement %s", header.fileName());
            }
            if (listener != null) {
                // The listener gets the live list, not a copy, and it stays unsorted until
                // getMeasurements sorts it.
                listener.onHeadersLoaded(mMeasurements);
            }
        });
    }

    public Measurement loadMeasurement(MeasurementHeader header) {
        Measurement measurement = mDataStore.loadMeasurement(header);
        measurement.fixNestedSamplesStructure();
        return measurement;
    }

    /**
     * get measurements available on storage/disk
     *
     * @return measurements sorted by the measurement comparator
     */
    public ArrayList<MeasurementHeader> getMeasurements() {
        // Sorts in place on every call and returns the live list.
        Collections.sort(mMeasurements, MEASUREMENT_COMPARATOR);
        return mMeasurements;
    }

    /**
     * remove a measurement from the datastore
     *
     * @param measurementHeader
     */
    public void deleteMeasurement(MeasurementHeader measurementHeader) {
        // Removed from memory even when the file cannot be found.
        mMeasurements.remove(measurementHeader);
        try {
            mDataStore.deleteMeasurement(measurementHeader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isAutoUpload() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.settings_measurement_autocommit), true);
    }

    public interface OnHeadersLoadedListener {
        void onHeadersLoaded(ArrayList<MeasurementHeader> headers);
    }

    public void debugUpload() {
        String development = Build.VERSION.CODENAME;
        String release = Integer.toString(Build.VERSION.SDK_INT);
        String version = release + ", " + development;
        L.log("Device info: %s, %s", Build.MANUFACTURER, Build.MODEL);
        L.log("Android info: SDK=" + version);
        L.log("Application build date: " + VersionUtils.buildTime(App.this));

        L.log("Build Number: %s", Build.VERSION.INCREMENTAL);


        File zip = new File(getFilesDir(), "debug-" + FMT.format(new Date()) + ".zip");
        zip.delete();
        L.log("debug zip: %s", zip.getAbsolutePath());
        zip.setReadable(true, false);
        L.log("size: %d", zip.length());
    }

    public void debugToast(final String message) {
        // Posted to the main looper, so it can be called from any thread.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * cancel all web requests
     */
    public void cancelWebRequests() {
        mWebEngine.cancelWebRequests();
    }

    /**
     * buffer of received bytes, written to a debug file on checksum errors
     */
    private final ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

    public void debugChecksumAppend(byte[] bytes) {
        try {
            // Bytes accumulate until a checksum error file is written or debugChecksumReset clears
            // them.
            mByteArrayOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void debugChecksumTriggerError(String calculatedChecksum, String firmwareChecksum) {
        if (calculatedChecksum == null || firmwareChecksum == null) {
            return;
        }
        try {
            // A debug file is written only when both checksums are eight uppercase characters,
            // such as "0A1B2C3D". In any other case the buffered bytes stay and keep growing until
            // debugChecksumReset.
            if (calculatedChecksum.length() == 8 && firmwareChecksum.length() == 8 && calculatedChecksum.equals(calculatedChecksum.toUpperCase()) && firmwareChecksum.equals(firmwareChecksum.toUpperCase())) {
                byte[] wrongChecksum = mByteArrayOutputStream.toByteArray();

                new DataStore(this).createChecksumDebugFile(String.format("expected_%s_received_%s", calculatedChecksum, firmwareChecksum), wrongChecksum);
                // Reset only after a file is written, so the next file holds just the bytes
                // received since.
                mByteArrayOutputStream.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * clear debug crc byte buffer
     */
    public void debugChecksumReset() {
        mByteArrayOutputStream.reset();
    }

    /**
     * get the server configuration
     *
     * @return server configuration
     */
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public void onBtDataRead(boolean classic, byte[] buffer, int bytes) {
        // Classic reads go straight into the JSON stream parser, with checksums chosen per read
        // from the stored device. With no stored device, checksums stay off. Other reads always
        // enable checksums and go through the packet parser, which feeds the same JSON engine.
        if (classic) {

            //disable json checksumming by default
            boolean checksumming = false;

            //fix/workaround for checksum failure if older firmware with old measurement protocol is executed with new hybrid app
            if (getMultispeqDevice() != null) {

                //versions from 0.6 on support checksumming
                if (!(getMultispeqDevice().getVersionFloat() < 0.6f)) {
                    checksumming = true;
                } else {

                    //older versions only if the device name is not a plain multispeq or coralspeq
                    boolean multispeqHardCodedCheckPass = false;
                    // Below 0.6, checksums are on unless the name is exactly "multispeq" or
                    // "coralspeq", ignoring case. A null name keeps them off. For example, version
                    // 0.5 named "MultispeQ" is off, while the name "MultispeQ 2" is on.
                    if (getMultispeqDevice().getDeviceName() != null) {
                        if (!getMultispeqDevice().getDeviceName().toLowerCase().equals("multispeq")) {
                            if (!getMultispeqDevice().getDeviceName().toLowerCase().equals("coralspeq")) {
                                multispeqHardCodedCheckPass = true;
                            }
                        }
                    }
                    if (multispeqHardCodedCheckPass) {
                        checksumming = true;
                    }
                }
            }

            // Set before queueing on every read, so a change of stored device takes effect with
            // the next chunk of bytes.
            mJsonStreamParsingEngine.setChecksumEnabled(checksumming);

            //forward raw bytes to the json stream parsing engine
            try {
                logBt("bt classic received:\n%s\n", new String(buffer, 0, bytes));
                mJsonStreamParsingEngine.queue(buffer, 0, bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {
            //enable checksum checking
            mJsonStreamParsingEngine.setChecksumEnabled(true);
            //dealing with non classic, bytes are passed to the packet stream parser
            try {
                mPacketStreamParser.write(buffer, 0, bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * log debug lines to debug file, disabled
     */
    public void debugToFile(String line, String tag, String extra) {
    }


    /**
     * get data/text/string of complete debug buffer, not available
     *
     * @param filename filename to search for
     * @return always null
     */
    public String getDebugBuffer(String filename) {
        return null;
    }

    /**
     * cleanup measurements from phone based on a number of days, uploaded measurements only
     *
     * @param days the amount of days in the past that all measurements get checked to see if
     *             they are old enough to get removed
     */
    public void cleanupMeasurements(int days) {
        // The cutoff is now minus days, so 30 gives thirty days ago. Only uploaded measurements
        // older than that are removed. Zero or a negative value moves the cutoff to now or later.
        Calendar ago = Calendar.getInstance();
        ago.add(Calendar.DAY_OF_YEAR, -days);
        L.log("cleaning measurements before: %s", FMT.format(ago.getTime()));

        Calendar calendar = Calendar.getInstance();
        ArrayList<MeasurementHeader> measurementToRemove = new ArrayList<>();
        // Collected first and removed afterwards, since removing while iterating mMeasurements
        // would throw.
        for (MeasurementHeader header : mMeasurements) {
            // The header time is read as milliseconds since the epoch.
            calendar.setTime(new Date(header.getTime()));
            if (calendar.before(ago)) {
                if (header.isUploaded()) {

                    //add to remove list
                    measurementToRemove.add(header);
                }
            }
        }

        //perform all the removal
        for (MeasurementHeader header : measurementToRemove) {
            L.log("cleaning measurement taken at: %s", FMT.format(new Date(header.getTime())));
            mMeasurements.remove(header);
            try {
                mDataStore.deleteMeasurement(header);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void logWebTime() {
    }

    public synchronized void logWeb(String fmt, Object... values) {
    }

    public synchronized void logBtTime() {
    }

    public synchronized void logBt(String fmt, Object... values) {
    }

    public String logcat() {
        return null;
    }

    /**
     * reset the device with a line protocol command
     */
    public void resetDevice() {
        mBluetoothEngine.write(BluetoothEngine.CYVOTIX_REQUEST_RESET);
    }

    /**
     * get the notification store
     *
     * @return notification store
     */
    public static NotificationStore getNotificationStore() {
        // Fallback for access before onCreate has run. With no instance yet, it throws.
        if (notificationStore == null) {
            if (instance == null) {
                throw new IllegalStateException("NotificationStore accessed before App is ready or App instance is null.");
            }
            notificationStore = new NotificationStore(instance.getApplicationContext());
        }
        return notificationStore;
    }

    public void showToast(final String message) {
        // Posted to the main looper, so it can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * enable plain text mode for classical bluetooth, this enables the full plain text
     * reception
     *
     * @param status
     */
    public void btEnablePlainMode(boolean status) {
        mJsonStreamParsingEngine.setPlainMode(status);
    }

    /**
     * firmware repositories callback
     */
    private IRepoCallback mRepoCallback = null;

    /**
     * callback listener for repositories information availability
     */
    public interface IRepoCallback {
        /**
         * called by the application when the firmware repository information has been
         * processed
         *
         * @param hasNewFirmware true, if firmware releases were fetched
         */
        void onNewFirmwareAvailable(boolean hasNewFirmware);
    }

    /**
     * lock for updating incoming firmware release information
     */
    private final Object[] mFirmwareReleasesLock = new Object[]{};

    /**
     * load releases from storage
     */
    private void loadFirmwareReleases() {
        synchronized (mFirmwareReleasesLock) {
            try {
                // A read failure leaves this list empty, so every fetched release is then treated
                // as new.
                mFirmwareReleases.clear();
                mFirmwareReleases.addAll(mDataStore.readFirmwareReleases());
                for (FirmwareRelease release : mFirmwareReleases) {
                    L.log("loaded fw release, %s, %s, %s", release.getReleaseDate(), release.getName(), release.getLocalFile());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * hex file firmware information fetching callback listener
     */
    private final FirmwareFetcher.IFirmwareFetchCallback mFirmwareFetcherCallback = new FirmwareFetcher.IFirmwareFetchCallback() {

        // Reloads the stored list first, so the comparison below is against the last persisted
        // state.
        @Override
        public void onFirmwaresFetched(ArrayList<FirmwareRelease> firmwareReleases) {

            //load the current firmwares, this is to sync the existing
            //firmware releases with the datastore file
            loadFirmwareReleases();

            //persist fetched firmwares hashes and determine if there is a new firmware version that needs to get
            //fetched from git
            ArrayList<FirmwareRelease> activeFirmwareReleases = new ArrayList<>();
            ArrayList<FirmwareRelease> firmwareReleasesToDownload = new ArrayList<>();

            synchronized (mFirmwareReleasesLock) {

                //check if this is a new firmware release
                for (FirmwareRelease firmwareRelease : firmwareReleases) {
                    // Releases are matched by name. One is downloaded when no stored release has
                    // that name or when the stored release date differs. Example: stored A dated
                    // d1, fetched A dated d2 and a new B, so both are downloaded.
                    boolean needsDownload = true;
                    for (FirmwareRelease existingFirmwareRelease : mFirmwareReleases) {
                        if (existingFirmwareRelease.getName().equals(firmwareRelease.getName())) {
                            //if its a new version, lets download it
                            needsDownload = !existingFirmwareRelease.getReleaseDate().equals(firmwareRelease.getReleaseDate());
                            break;
                        }
                    }
                    if (needsDownload) {
                        firmwareReleasesToDownload.add(firmwareRelease);
                    }
                    // Every fetched release becomes active, and stored releases missing from the
                    // fetch are dropped.
                    activeFirmwareReleases.add(firmwareRelease);
                }

                mFirmwareReleases.clear();
                mFirmwareReleases.addAll(activeFirmwareReleases);

                for (FirmwareRelease firmwareRelease : mFirmwareReleases) {
                    L.log("fw release: %s, %s, %d, %s", firmwareRelease.getReleaseDate(), firmwareRelease.getName(), firmwareRelease.getSize(), firmwareRelease.getHexDownloadUrl());
                }
            }

            //fetch firmwares from git repository and store them on this persons phone memory
            for (FirmwareRelease firmwareRelease : firmwareReleasesToDownload) {
                // Downloads run one after another on the calling thread and outside the lock. A
                // failed download is left out only of the persisted list, while mFirmwareReleases
                // set above still lists it.
                L.log("downloading hex: %s => %s", firmwareRelease.getHexDownloadUrl(), firmwareRelease.getLocalFile());
                try {
                    FileUtils.downloadBin(firmwareRelease.getHexDownloadUrl(), firmwareRelease.getLocalFile());
                } catch (IOException e) {
                    L.log("unable to download file: %s => %s", firmwareRelease.getHexDownloadUrl(), firmwareRelease.getLocalFile());
                    e.printStackTrace();
                    // not stored, so the next fetch downloads it again
                    activeFirmwareReleases.remove(firmwareRelease);
                }
            }

            //store new firmware releases in database
            try {
                mDataStore.persistFirmwareReleases(activeFirmwareReleases);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //report back to our application listener callback
            if (mRepoCallback != null) {
                // Reports true once the fetch is processed, even when some downloads failed.
                mRepoCallback.onNewFirmwareAvailable(true);
            }

        }

        @Override
        public void onError() {
            //callback in case of errors
            if (mRepoCallback != null) {
                mRepoCallback.onNewFirmwareAvailable(false);
            }
        }

        @Override
        public void onNoFirmwareAvailable() {
            //no firmware available
            if (mRepoCallback != null) {
                mRepoCallback.onNewFirmwareAvailable(false);
            }
        }
    };

    /**
     * list of firmware releases available to this user
     */
    private final ArrayList<FirmwareRelease> mFirmwareReleases = new ArrayList<>();

    /**
     * get a list of firmware releases detected and download by the application
     *
     * @return firmware releases currently available
     */
    public ArrayList<FirmwareRelease> getFirmwareReleases() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(mFirmwareReleases);
    }


    /**
     * start the fetching of firmware fetching from github
     * this starts fetching the repository information regarding the currently
     * connected cyvotix device and compares firmwares that match the connected device model
     */
    public void fetchFirmwareRepositories(IRepoCallback callback) {

        // Only the latest callback is kept. Results of a fetch still running for an earlier caller
        // go to this one.
        mRepoCallback = callback;

        //build web request, fetch repository information
        WebRequest request = new WebRequest.Builder(WebEndpoint.FIRMWARE_REPO, mConfiguration).callback(new WebRequest.IWebRequestCallback() {

            /**
             * json parser
             */
            final JsonParser mParser = new JsonParser();

            @Override
            public void onSuccess(String response, int code) {
                //parse the returned firmware and attempt to extract firmware repository urls of git releases
                try {
                    //get the root
                    JsonObject root = mParser.parse(response).getAsJsonObject();


                    //need to get current model
                    if (mMultispeqDevice == null) {
                        // Without a stored device nothing can be matched, so the repo callback
                        // receives false.
                        mFirmwareFetcherCallback.onNoFirmwareAvailable();
                        return;
                    }

                    String version = mMultispeqDevice.getDeviceVersion();
                    // The key is the device name and version joined by a space. For example, name
                    // "MultispeQ" and version "1" give "MultispeQ 1". A null version becomes
                    // "unknown".
                    String jsonKey = String.format("%s %s", mMultispeqDevice.getDeviceName(), version == null ? "unknown" : version);

                    // A missing key is only logged here. root.get then returns null below, and the
                    // catch reports onNoFirmwareAvailable.
                    if (!root.has(jsonKey)) {
                        L.log("unable to find device key in firmware repository information, %s", jsonKey);
                    }

                    //get the repo url
                    String repoUrl = root.get(jsonKey).getAsJsonObject().get("git-repo").getAsString();
                    L.log("found repo url in repo information: %s", repoUrl);

                    //final repo url
                    String releasesUrl = String.format("%s/releases/latest", repoUrl);

                    //get the filename
                    String fileName = root.get(jsonKey).getAsJsonObject().get("filename").getAsString();
                    L.log("found filename in repo information: %s", fileName);

                    // An exact, case-sensitive match. This device name always uses this file name
                    // instead of the one in the repository information.
                    if (mMultispeqDevice.getDeviceName().equals("MultiSpeQ")) {
                        fileName = "multispeq1.ino.hex";
                    }


                    //fetch the latest releases from github
                    mFirmwareFetcher.fetch(releasesUrl, fileName, mMultispeqDevice.getVersionFloat());

                } catch (Exception e) {
                    e.printStackTrace();
                    mFirmwareFetcherCallback.onNoFirmwareAvailable();
                }
            }

            @Override
            public void onError(int code, String reason) {
                // Request errors skip mFirmwareFetcherCallback and report false directly.
                if (mRepoCallback != null) {
                    mRepoCallback.onNewFirmwareAvailable(false);
                }
            }
        }).build();
        mWebEngine.queue(request);
    }
}
