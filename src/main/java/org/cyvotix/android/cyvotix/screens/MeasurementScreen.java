/*
 * Runs the measuring flow for one project: the user reads directions, answers the project's
 * questions through a QuestionAdapter, starts a measurement on the connected device, and then
 * accepts or discards the result. The private State enum and moveToState decide which of four
 * layouts is visible, sliding the new one in and the old one out. Results arrive through callbacks
 * inherited from MeasurementBaseScreen (onJsonElementReceived, onCrcError, onJsonMalformed,
 * onTimeout), which build a Measurement from the samples, the last known location and the device
 * data, then move to the result layout. Location, camera and barcode permission prompts are
 * Snackbars kept in the shared mSnackBar field, and their answers come back through
 * onPermissionResult and onActivityResult. setProject or remeasure must run before onEnterScreen,
 * which returns early when no project is set.
 */
package org.cyvotix.android.cyvotix.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Measurement;
import org.cyvotix.android.cyvotix.model.MeasurementHeader;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;
import org.cyvotix.android.cyvotix.screens.helpers.MeasurementPopulationHelper;
import org.cyvotix.android.cyvotix.util.ImageUtils;
import org.cyvotix.android.cyvotix.web.WebRequest;

/**
 * The views are looked up once in the constructor; the mutable fields mProject, mRemeasurement,
 * mMeasurement, mLastLocation and mErrorCount carry state from one visit, and one measurement, to
 * the next.
 */
public final class MeasurementScreen extends MeasurementBaseScreen {
    private static final String TAG = "MeasurementScreenLogs";
    /**
     * Compared in onSnackActionPressed; it leads back to the projects screen only while questions
     * or directions are shown.
     */
    private static final String ACTION_RELOAD = "Reload";
    /**
     * Label of the action button on both the location and the camera permission Snackbars.
     */
    private static final String ACTION_ALLOW = "Allow";

    /**
     * Each value maps to exactly one layout in moveToState, and the slide direction is worked out
     * there from the pair of old and new values, not from the order of the constants.
     */
    private enum State {
        STATE_QUESTION,
        STATE_DIRECTIONS,
        STATE_MEASURING,
        STATE_RESULT,
    }

    /**
     * Written by moveToState and read by onBackPressed and onSnackActionPressed; volatile makes a
     * new value visible to any thread that reads it. The start value matches the constructor,
     * which shows the directions layout and hides the questions.
     */
    private volatile State mState = State.STATE_DIRECTIONS;

    /**
     * Null until setProject runs. onEnterScreen checks for null, but getStringToSend and
     * savePopulateMeasurementScreen read it without a check, so a measurement can only start after
     * a project has been set.
     */
    private Project mProject = null;
    /**
     * Set by remeasure; on Accept it is deleted once the new measurement is stored. It is cleared
     * when the project lookup fails and on every exit, so an ordinary measurement on a later visit
     * never deletes it.
     */
    private MeasurementHeader mRemeasurement = null;
    /**
     * Holds the permission Snackbar on screen; each method that makes a new one dismisses the
     * previous one first, so this field tracks at most one.
     */
    Snackbar mSnackBar = null;
    /**
     * Built in onJsonElementReceived for each good result and overwritten by the next one. While
     * it is still null, Accept stores nothing and only resets the questions.
     */
    private Measurement mMeasurement = null;
    /**
     * One listener serves all five buttons and tells them apart by object identity, so each button
     * must be one of the fields compared below.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("TAG","bluetooth Scan: "+"Measurement");
            // Opening or closing the directions only swaps layouts; answers and the Next button
            // are left as they are.
            if (v == mBtShowDirections) {
                moveToState(State.STATE_DIRECTIONS);
            } else if (v == mBtCloseDirections) {
                moveToState(State.STATE_QUESTION);
            } else if (v == mBtNext) {
                // The tag is a Boolean mode flag: false means the button reads "Next" and steps
                // through the questions, true means it reads "Measure". onEnterScreen sets it
                // before the button can be pressed, onAllQuestionsAnswered sets it true, and
                // clearBtNext sets it false.
                if ((boolean) mBtNext.getTag()) {
                    // The checks run in this order: a device must be chosen, Bluetooth must exist,
                    // and Bluetooth must be on; only then does the measurement start.
                    if (mApplication.getMultispeqDevice() == null) {
                        errorMultispeq();
                        return;
                    }
                    if (!mMainActivity.isBtSupported()) {
                        schnack("Your device does not support Bluetooth","");
                        return;
                    }
                    if (!mMainActivity.isBtEnabled()) {
                        // The answer to this request comes back in onActivityResult under
                        // BT_ENABLE_MEASUREMENT_SCREEN, which repeats the device check and starts
                        // the measurement from there.
                        mMainActivity.enableBt(
                                MainActivity.ActivityRequest.BT_ENABLE_MEASUREMENT_SCREEN);
                        return;
                    }
                    // The state changes before measure() so the measuring layout slides in while
                    // the base class talks to the device.
                    moveToState(State.STATE_MEASURING);
                    measure();
                } else {
                    // Not every question is answered yet, so the adapter moves on to the next one.
                    mAdapter.onNextPressed();
                }
            } else if (v == mBtAccept) {
                // Accept is disabled first so a double tap cannot store the same measurement
                // twice. It is enabled again by the next result, when storing fails or when the
                // screen is left.
                mBtAccept.setClickable(false);
                mAdapter.incrementAnswers();
                mAdapter.clearAnswers();
                // The answers were just cleared, so the button goes back to "Next" until
                // onAllQuestionsAnswered switches it again.
                clearBtNext();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveToState(State.STATE_QUESTION);
                    }
                });
                // For a remeasurement, the old entry is deleted once the new one is stored, so
                // it stays if storing throws.
                if (mMeasurement != null) {
                    try {
                        mApplication.storeMeasurement(mMeasurement);
                        if (mRemeasurement != null) {
                            mApplication.deleteMeasurement(mRemeasurement);
                        }
                        // Reached only when storing, and deleting any remeasured entry, both
                        // returned without throwing.
                        mMainActivity.onMeasurementAcceptPressed(mMeasurement);
                    }catch (Exception e){
                        // The Accept button is made clickable again so the same mMeasurement can
                        // be stored on a retry; mRemeasurement is kept as well.
                        schnack("unable to store measurement", "");
                        mBtAccept.setClickable(true);
                        e.printStackTrace();
                    }
                }
            } else if (v == mBtDiscard) {
                // Discard stores nothing; mMeasurement keeps the discarded result until the next
                // result replaces it, and the answers stay as they were.
                clearBtNext();
                mAdapter.onNextPressed();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveToState(State.STATE_QUESTION);
                    }
                });
            }
        }
    };

    private final LayoutInflater mLayoutInflater;
    private final QuestionAdapter mAdapter;
    private final RecyclerView mRecyclerView;

    /**
     * The four layouts below map one to one to the State values; moveToState changes their
     * visibility and horizontal translation.
     */
    private final ViewGroup mLayoutDirections;
    private final ViewGroup mLayoutQuestions;
    private final ViewGroup mLayoutMeasuring;
    private final ViewGroup mLayoutMeasurementResult;
    /**
     * Container that MeasurementPopulationHelper fills with the rows of a result.
     */
    private final LinearLayout mLayoutMeasurementItems;

    private final TextView mTvInstructionsTitle;
    private final TextView mTvDirections;
    private final Button mBtCloseDirections;
    private final Button mBtShowDirections;
    /**
     * A single button serves as both "Next" and "Measure"; its tag tells the click listener which
     * one it is.
     */
    private final Button mBtNext;
    private final Button mBtAccept;
    private final Button mBtDiscard;

    /**
     * Bound to the application's main looper, so the runnable posted by moveToState runs on the UI
     * thread and can touch views and window flags.
     */
    private final Handler mHandler;

    private final LocationManager mLocationManager;
    /**
     * Written by the location listener, by startLocationUpdates, and by the 0/0 fallbacks in
     * onJsonElementReceived and the location dialog. A 0/0 value stays for later measurements
     * until a real location update replaces it.
     */
    private Location mLastLocation = null;
    private final Criteria mCriteria = new Criteria();

    /**
     * Only onLocationChanged does anything: it keeps the newest location from any provider,
     * whatever its accuracy. Accuracy is judged later, when a result is built.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            L.log("%f, %f: new location", location.getLatitude(), location.getLongitude());
            mLastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * One interpolator is shared by all slide animations, so every screen change eases in and out
     * the same way.
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Count of error replies in a row from the device. A good result, a malformed reply or a CRC
     * error sets it back to 0; the fifth error in a row gives up (1, 2, 3, 4 retry, 5 > 4 stops).
     */
    private int mErrorCount = 0;

    private final WebRequest.IWebRequestCallback mWebRequestCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String response, int code) {
            L.log("web request returned: %s", response);
        }

        @Override
        public void onError(int code, String message) {
            L.log("web error: %s", message);
        }
    };

    /**
     * Finds every view once and wires the buttons. Only the directions and questions layouts get
     * an explicit visibility here, to match the starting mState; the measuring and result layouts
     * keep what the layout file gives them.
     */
    public MeasurementScreen(App app, MainActivity mainActivity) {
        super(app, mainActivity, Screen.MEASUREMENT);

        mLayoutInflater = LayoutInflater.from(mainActivity);
        mAdapter = new QuestionAdapter(this, app);
        mRecyclerView = (RecyclerView)findViewById(R.id.rv_questions);
        // Plain vertical list, not reversed, so the questions show in the order the adapter holds
        // them.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(app,
                LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);

        mLayoutDirections = (ViewGroup)findViewById(R.id.layout_nested_scroll_directions);
        mLayoutQuestions = (ViewGroup)findViewById(R.id.layout_questions);
        mLayoutMeasuring = (ViewGroup)findViewById(R.id.layout_measuring);
        mLayoutMeasurementResult = (ViewGroup)findViewById(R.id.layout_measurement_result);
        mLayoutMeasurementItems = (LinearLayout)findViewById(R.id.layout_measurement_items);

        mLayoutDirections.setVisibility(View.VISIBLE);
        mLayoutQuestions.setVisibility(View.GONE);

        mTvInstructionsTitle = (TextView)findViewById(R.id.tv_instructions_title);
        mTvDirections = (TextView)findViewById(R.id.tv_directions);
        mBtCloseDirections = (Button)findViewById(R.id.bt_close_instructions);
        mBtShowDirections = (Button)findViewById(R.id.bt_directions);
        mBtNext = (Button)findViewById(R.id.bt_next);
        mBtAccept = (Button)findViewById(R.id.bt_accept);
        mBtDiscard = (Button)findViewById(R.id.bt_discard);

        mBtShowDirections.setOnClickListener(mOnClickListener);
        mBtCloseDirections.setOnClickListener(mOnClickListener);
        mBtNext.setOnClickListener(mOnClickListener);
        mBtAccept.setOnClickListener(mOnClickListener);
        // Accept starts out clickable; from then on the click handler, onJsonElementReceived and
        // onExitScreen switch it.
        mBtAccept.setClickable(true);
        mBtDiscard.setOnClickListener(mOnClickListener);

        // Posted runnables run on the main thread, whichever thread calls moveToState.
        mHandler = new Handler(mApplication.getMainLooper());
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onEnterScreen() {
        super.onEnterScreen();
        Log.d(TAG, "onEnterScreen: CALLED. Current state: " + mState);
        if (mProject == null) {
            modalInfo("No project selected");
            Log.w(TAG, "onEnterScreen: mProject is null, returning.");
            return;
        }

        Log.d(TAG, "onEnterScreen: Performing location status checks.");
        // Three outcomes: no app permission leads to the permission Snackbar; permission without
        // system location leads to the settings dialog; both present start updates at once.
        if (!mMainActivity.hasLocationPermission()) {
            Log.w(TAG, "onEnterScreen: App-level location permission NOT granted. Calling requestLocationPermission().");
            requestLocationPermission();
        } else {
            if (!mMainActivity.isSystemLocationEnabled()) {
                Log.w(TAG, "onEnterScreen: App-level permission GRANTED, but System Location is OFF. Showing dialog to enable system setting.");
                showEnableLocationServicesDialog();
            } else {
                Log.i(TAG, "onEnterScreen: App-level permission GRANTED and System Location is ON. Starting location updates.");
                startLocationUpdates();
            }
        }

        hideLoading();

        // An empty or null project text falls back to the default title and body from resources;
        // otherwise the project's HTML is shown under a fixed title.
        String content = mProject.getDirectionsToColab();
        if (TextUtils.isEmpty(content)) {
            mTvInstructionsTitle.setText(mApplication.getString(R.string.default_instruction_title));
            mTvDirections.setText(Html.fromHtml(mApplication.getString(
                    R.string.default_instruction_body_html)));
        } else {
            mTvInstructionsTitle.setText("Project Instructions");
            mTvDirections.setText(Html.fromHtml(content));
        }
        // Lets links inside the HTML directions be tapped.
        mTvDirections.setMovementMethod(LinkMovementMethod.getInstance());
        // Every visit starts in "Next" mode, even if the last visit ended with all questions
        // answered.
        mBtNext.setTag(false);
        mBtNext.setText("Next");
        // The adapter is moved forward once on entry and then redrawn in full.
        mAdapter.onNextPressed();

        mAdapter.notifyDataSetChanged();
        Log.d(TAG, "onEnterScreen: UI setup complete.");
    }

    /**
     * Either fine or coarse permission is enough. Both providers that exist on the device are
     * registered with a minimum time of 0 ms and distance of 0 m, so every update reaches
     * mLocationListener.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(mApplication,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mApplication,
                        Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Without any location permission there is nothing to start.
            return;
        }
        // Checking the provider list first keeps requestLocationUpdates from being called for a
        // provider the device lacks, which it would reject with an exception.
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
        // Seeds mLastLocation so a measurement taken before the first callback still has a
        // position; GPS is preferred and network is used only when GPS has nothing.
        mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mLastLocation == null) {
            mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (mLastLocation != null) {
            L.log("%f, %f: new location", mLastLocation.getLatitude(), mLastLocation.getLongitude());
        } else {
            L.log("last location unknown");
        }
    }

    /**
     * Called on exit and when a device reply cannot be used. It is guarded by the same
     * either-permission test that startLocationUpdates uses.
     */
    private void stopLocationUpdates() {
        // Check if we have permission before removing updates
        if (ActivityCompat.checkSelfPermission(mApplication,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mApplication,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onExitScreen() {
        super.onExitScreen();
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        }
        mRemeasurement = null;
        stopLocationUpdates();
        mBtAccept.setClickable(true);
    }

    /**
     * Projects are compared by reference. A different project clears the answers, empties the list
     * and drops cached bitmaps; the same project keeps its answers but resets each question's view
     * state. The argument must not be null, since its questions are read at the end.
     */
    public void setProject(Project project) {
        if (project != mProject) {
            mAdapter.clearAnswers();
            mAdapter.updateQuestions(new ArrayList<Question>());
            mAdapter.flushBitmaps();
        } else {
            for (Question question : project.getQuestions()) {
                question.setCollapsed(false);
                // The same reset values that remeasure gives every question.
                question.setIncrementInfo(new Question.IncrementInfo(-1, -1, -1));
                question.setAutoIncrement(false);
            }
        }
        mProject = project;
        mAdapter.updateQuestions(mProject.getQuestions());
    }

    /**
     * Does nothing when the target is already current. Otherwise it slides the new layout in and
     * the old one out over the content width, blocks touches on the whole window, and after 500 ms
     * unblocks them and hides the old layout.
     */
    private void moveToState(State state) {
        if (state == mState) {
            return;
        }
        // Width of the content view at the moment of the call. Example: for a width of 1080 px the
        // new layout starts at 1188 px (1.1 times the width) and both layouts move by -1188, so
        // the new one ends at 0 and the old one just past the edge.
        int width = mMainActivity.findViewById(android.R.id.content).getWidth();
        ViewGroup viewToShow = null;
        ViewGroup viewToHide = null;
        // True means both layouts move left, with the new one entering from the right. Moving
        // forward (questions to measuring, measuring to result, result to questions) and leaving
        // the directions slide left; the other moves, such as back to the questions while
        // measuring, slide right.
        boolean showOnLeft = true;
        switch (state) {
            case STATE_DIRECTIONS:
                viewToShow = mLayoutDirections;
                break;
            case STATE_QUESTION:
                viewToShow = mLayoutQuestions;
                break;
            case STATE_MEASURING:
                viewToShow = mLayoutMeasuring;
                break;
            case STATE_RESULT:
                viewToShow = mLayoutMeasurementResult;
                break;
        }
        switch (mState) {
            case STATE_DIRECTIONS:
                viewToHide = mLayoutDirections;
                break;
            case STATE_QUESTION:
                viewToHide = mLayoutQuestions;
                showOnLeft = (state == State.STATE_MEASURING);
                break;
            case STATE_MEASURING:
                viewToHide = mLayoutMeasuring;
                showOnLeft = (state == State.STATE_RESULT);
                break;
            case STATE_RESULT:
                viewToHide = mLayoutMeasurementResult;
                showOnLeft = (state == State.STATE_QUESTION);
                break;
        }
        // Both switches cover every enum value, so this return is only reached for a null state.
        if (viewToHide == null || viewToShow == null) {
            return;
        }
        // mState is set before the animation starts, so a second call with the same target during
        // the slide returns at once.
        mState = state;

        // The incoming layout must be visible before it moves, or the slide would not be drawn.
        viewToShow.setVisibility(View.VISIBLE);
        if (showOnLeft) {
            viewToShow.setTranslationX(width * 1.1f);
            // Resetting the outgoing layout to 0 makes the relative move end exactly one and a
            // tenth widths off screen, whatever translation an earlier slide left on it.
            viewToHide.setTranslationX(0);
            viewToShow.animate().setInterpolator(mInterpolator).translationXBy(-width * 1.1f);
            viewToHide.animate().setInterpolator(mInterpolator).translationXBy(-width * 1.1f);
        } else {
            viewToShow.setTranslationX(-width * 1.1f);
            viewToHide.setTranslationX(0);
            viewToShow.animate().setInterpolator(mInterpolator).translationXBy(width * 1.1f);
            viewToHide.animate().setInterpolator(mInterpolator).translationXBy(width * 1.1f);
        }
        // Touches are blocked for the whole window during the slide so a second tap cannot start
        // another change halfway through; the delayed runnable below lifts the block.
        mMainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Final copy for the anonymous runnable, which hides the layout that was shown before this
        // call.
        final ViewGroup target = viewToHide;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                target.setVisibility(View.GONE);
            }
        }, 500);
    }

    @Override
    public void onActivityResult(MainActivity.ActivityRequest request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        if (request == MainActivity.ActivityRequest.BARCODE_QUESTION) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanned Barcode is read from the "Barcode" extra and passed to the
                    // adapter.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    mAdapter.onBarCodeScanned(barcode);
                } else {
                    L.log("no barcode scanned");
                }
            } else {
                L.log("Error reading barcode: %1$s", CommonStatusCodes.getStatusCodeString(resultCode));
            }
        } else if (request == MainActivity.ActivityRequest.PICTURE_QUESTION) {
            if (data != null) {
                String fileDest = data.getStringExtra("file");
                // The "file" extra carries the photo path. On RESULT_OK the photo is loaded
                // upright; if the file is missing, b stays null and the adapter still gets the
                // path. On any other result the file at that path is deleted.
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap b = null;
                    try {
                        b = ImageUtils.rotateBitmapOrientation(fileDest);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    mAdapter.onImageLoaded(b, fileDest);
                } else {
                    File f = new File(fileDest);
                    f.delete();
                }
            }
        } else if (request == MainActivity.ActivityRequest.BT_ENABLE_MEASUREMENT_SCREEN) {
            // Bluetooth is now on, so only the device check from the Next button is repeated
            // before measuring.
            if (resultCode == Activity.RESULT_OK) {
                if (mApplication.getMultispeqDevice() == null) {
                    errorMultispeq();
                    return;
                }
                moveToState(State.STATE_MEASURING);
                measure();
            } else {
                // Turning Bluetooth on was refused or failed, so the screen stays on the
                // questions.
                schnack("Unable to connect to device.", "Turn on Bluetooth");
            }
        }
    }

    /**
     * Switches the Next button into "Measure" mode. It goes through runOnUiThread so the caller
     * does not need to be on the UI thread.
     */
    public void onAllQuestionsAnswered() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtNext.setTag(true);
                mBtNext.setText("Measure");
            }
        });
    }

    /**
     * Reverse of onAllQuestionsAnswered: the button goes back to stepping through the questions.
     */
    public void clearBtNext() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtNext.setTag(false);
                mBtNext.setText("Next");
            }
        });
    }

    @Override
    protected void onTimeout() {
        L.log("measurement timed out");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveToState(State.STATE_QUESTION);
                schnack("Connection to Multispeq timed out", "", Snackbar.LENGTH_SHORT);
            }
        });
    }

    @Override
    protected void onMultispeqConnected() {
    }

    @Override
    protected String getStringToSend() {
        JsonArray ar = new JsonArray();
        for (int i = 0; i < mProject.getProtocols().size(); ++i) {
            ar.add(mProject.getProtocols().get(i).getAsJsonObject()
                    .get("protocol_json").getAsJsonObject());
        }
        L.log(App.GSON.toJson(ar));
        return App.GSON_MULTISPEQ.toJson(ar);
    }

    @Override
    public void onJsonMalformed() {
        L.log("malformed json received");
        schnack("Malformed json received", "OK", Snackbar.LENGTH_SHORT);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveToState(State.STATE_QUESTION);
            }
        });
        mErrorCount = 0;
        super.onJsonMalformed();
    }

    @Override
    protected void onConnecting() {
    }

    @Override
    protected void onMeasuring() {
    }

    @Override
    public void onJsonElementReceived(JsonElement e) {
        try {
            if (e.isJsonObject()) {
                String response = e.toString();
                L.log("answer as string\n%s", response);
                if (e.getAsJsonObject().has("error")) {
                    L.log("there was an error sending the protocol");
                    // Pre-increment: with the count at 4, the fifth error makes it 5 and gives up;
                    // the first four errors sleep and send the protocol again.
                    if (++mErrorCount > 4) {
                        schnack("Error sending protocol", "OK", Snackbar.LENGTH_SHORT);
                        mErrorCount = 0;
                        runOnUiThread(() -> moveToState(State.STATE_QUESTION));
                    } else {
                        // Waits half a second on the calling thread, then measure() resends the
                        // protocol through the base class.
                        Thread.sleep(500);
                        measure();
                    }
                } else {
                    mErrorCount = 0;
                    // A reply without a "sample" array throws here and ends in the catch below,
                    // which leads back to the questions.
                    JsonArray samples = Measurement.fixNestedSamples(e.getAsJsonObject()
                            .get("sample").getAsJsonArray());
                    // One timestamp, in milliseconds since the epoch, is written into every sample
                    // of this reply.
                    long currentTime = System.currentTimeMillis();
                    L.log("samples size, %d", samples.size());
                    for (int i = 0; i < samples.size(); ++i) {
                        samples.get(i).getAsJsonObject().addProperty("time", currentTime);
                    }
                    MultispeqDevice device = mApplication.getMultispeqDevice();
                    boolean accuracyLow = false;
                    if (mLastLocation == null) {
                        mLastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                        mLastLocation.setLatitude(0);
                        mLastLocation.setLongitude(0);
                        schnack("No location provided, setting 0/0", "", Snackbar.LENGTH_LONG);
                    } else if (mLastLocation.getAccuracy() > 100) {
                        accuracyLow = true;
                    }
                    // Latitude and longitude become strings by concatenation, the user id is an
                    // empty string when no user is logged in, and the device's firmware version
                    // fills two builder fields. A null device would throw and end in the catch
                    // below.
                    mMeasurement = new Measurement.Builder()
                            .device(device)
                            .location(mLastLocation.getLatitude() + "",
                                    mLastLocation.getLongitude() + "")
                            .measurements(samples)
                            .project(mProject)
                            .user((mApplication.getLoggedInUser() != null) ? mApplication.getLoggedInUser().getId()
                                    + "" : "")
                            .deviceFirmware(device.getFirmwareVersion())
                            .deviceName(device.getDeviceName())
                            .firmwareVersion(device.getFirmwareVersion())
                            .version(device.getDeviceVersion())
                            .name(device.getName())
                            .build();
                    // The result rows are built on the UI thread before the state change below is
                    // queued.
                    savePopulateMeasurementScreen(mMeasurement, accuracyLow);

                    // each new result can be accepted once, so that repeated measurements of
                    // one visit (as auto-increment takes them) are stored too
                    runOnUiThread(() -> {
                        mBtAccept.setClickable(true);
                        moveToState(State.STATE_RESULT);
                    });
                    // Paired with debugChecksumTriggerError in onCrcError: a good result resets
                    // what a checksum error recorded.
                    mApplication.debugChecksumReset();
                }
                // Every object reply, including a retry, ends here, so the fallback below runs
                // only for non-object replies and exceptions.
                return;
            } else {
                L.log("received element is not a json object");
                L.log(e.getAsString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Fallback: back to the questions, and location updates stop until the next onEnterScreen
        // or granted permission starts them again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                L.log("moving back to question screen, should not happen");
                moveToState(State.STATE_QUESTION);
            }
        });
        stopLocationUpdates();
    }

    @Override
    public void onCrcError(JsonObject obj, String ours, String theirs) {
        mErrorCount = 0;
        L.log("CRC error: expected %s, received %s", ours, theirs);
        mApplication.debugChecksumTriggerError(ours, theirs);
        schnack("Checksum error. Please try again.", "OK", Snackbar.LENGTH_INDEFINITE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveToState(State.STATE_QUESTION);
            }
        });
        super.onCrcError(obj, ours, theirs);
    }

    /**
     * Without permission the prompt Snackbar is shown and onPermissionResult calls back here once
     * it is granted; with permission the scan starts and its result arrives in onActivityResult
     * under BARCODE_QUESTION.
     */
    public void scanBarcode() {
        if (!mMainActivity.hasBarcodeCameraPermission()) {
            requestCameraPermission(MainActivity.PermissionRequest.CAM_QUESTION_BARCODE);
        } else {
            mMainActivity.scanBarCode(MainActivity.ActivityRequest.BARCODE_QUESTION);
        }
    }

    /**
     * Same pattern as scanBarcode, but a granted permission does not call back here; the user taps
     * again.
     */
    public void takePicture() {
        if (!mMainActivity.hasCameraPermission()) {
            requestCameraPermission(MainActivity.PermissionRequest.CAM_QUESTION_PHOTO);
        } else {
            //take picture
            mMainActivity.takePicture(MainActivity.ActivityRequest.PICTURE_QUESTION);
        }
    }

    /**
     * Implementation of onPermissionResult() — called by MainActivity when a permission
     * request result is received for specific permission groups.
     * <p>
     * Behavior based on request type:
     * - For {@link MainActivity.PermissionRequest#LOC_QUESTION}: This is the request started from requestLocationPermission().
     * - Dismisses the "Allow" Snackbar seen on entry.
     * - If granted: checks if system location services are enabled.
     * - If system location is off, prompts user to enable it. Otherwise, starts location updates.
     * - If denied: calls requestLocationPermission() again.
     * - For {@link MainActivity.PermissionRequest#CAM_QUESTION_BARCODE} or ...PHOTO:
     * - If granted: scans the barcode (the picture is taken on the user's next click).
     * - If denied: Calls requestCameraPermission() again (which shows its own "Allow" Snackbar).
     * - For {@link MainActivity.PermissionRequest#UNKNOWN}: Logs a warning.
     *
     * @param request       The {@link MainActivity.PermissionRequest} that was being processed.
     * @param granted       Indicates whether the permission was granted at an app level.
     */
    @Override
    public void onPermissionResult(MainActivity.PermissionRequest request, boolean granted) {
        Log.d(TAG, "onPermissionResult: CALLED. Request: " + request.name() + ", Granted (app-level): " + granted + ". Current mSnackBar (at entry): " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() + ", isShown: " + mSnackBar.isShown() : "null"));

        switch (request) {
            case LOC_QUESTION: // This is our location permission request initiated by requestLocationPermission()
                // The hash code of the Snackbar seen on entry, or 0 when there is none, is used
                // below to decide whether the field still holds that same Snackbar.
                Snackbar snackbarToDismissOnEntry = mSnackBar; // Keep a reference to the Snackbar at the moment of entry
                int entrySnackbarHashCode = (snackbarToDismissOnEntry != null) ? snackbarToDismissOnEntry.hashCode() : 0;

                Log.d(TAG, "onPermissionResult (LOC_QUESTION): Entry. Granted: " + granted + ". mSnackBar at entry: " + (snackbarToDismissOnEntry != null ? "hashCode: " + entrySnackbarHashCode + ", isShown: " + snackbarToDismissOnEntry.isShown() : "null"));

                // Attempt to dismiss the snackbar that was active when this request was initiated.
                // This snackbar is expected to be the "Allow" button snackbar from requestLocationPermission.
                if (snackbarToDismissOnEntry != null && snackbarToDismissOnEntry.isShown()) {
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION): Snackbar (hashCode: " + entrySnackbarHashCode + ") is shown. Dismissing it.");
                    snackbarToDismissOnEntry.dismiss();
                } else if (snackbarToDismissOnEntry != null) {
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION): Snackbar (hashCode: " + entrySnackbarHashCode + ") was NOT shown at entry (already dismissed or hidden).");
                }

                // Nullify the global mSnackBar only if it is still the one seen on entry.
                if (mSnackBar != null && mSnackBar.hashCode() == entrySnackbarHashCode) {
                    mSnackBar = null;
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION): Nullified mSnackBar that matched entry Snackbar (hashCode: " + entrySnackbarHashCode + "). mSnackBar is now null.");
                } else if (mSnackBar != null) {
                    Log.w(TAG, "onPermissionResult (LOC_QUESTION): mSnackBar (hashCode: " + mSnackBar.hashCode() + ") is different from entry Snackbar (hashCode: " + entrySnackbarHashCode + ") or entry was null. Not nullifying based on entry hash.");
                } else {
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION): mSnackBar was already null before specific nullification for entry Snackbar.");
                }

                // The granted path makes the same check as onEnterScreen: system location off
                // leads to the dialog, on leads to starting updates.
                if (granted) {
                    Log.i(TAG, "onPermissionResult (LOC_QUESTION): App-level permission GRANTED.");
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION) [Granted Path]: Current mSnackBar (should be null): " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() : "null"));
                    if (!mMainActivity.isSystemLocationEnabled()) {
                        Log.w(TAG, "onPermissionResult (LOC_QUESTION): App permission OK, but System Location is OFF. Prompting to enable system services.");
                        showEnableLocationServicesDialog();
                    } else {
                        Log.i(TAG, "onPermissionResult (LOC_QUESTION): App permission OK and System Location is ON. Preparing to start location updates.");
                        startLocationUpdates();
                        Log.i(TAG, "onPermissionResult (LOC_QUESTION): Location updates initiated.");
                    }
                } else {
                    Log.w(TAG, "onPermissionResult (LOC_QUESTION): App-level permission DENIED.");
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION) [Denied Path]: Current mSnackBar (should be null): " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() : "null"));
                    // Re-initiate the full permission request flow.
                    Log.d(TAG, "onPermissionResult (LOC_QUESTION) [Denied Path]: Calling requestLocationPermission() to show a new prompt.");
                    // Each denial shows a new prompt, so the prompt comes back for as long as the
                    // user keeps denying.
                    requestLocationPermission(); // This will try to request permission again.
                }
                Log.d(TAG, "onPermissionResult (LOC_QUESTION): Exiting. Final mSnackBar: " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() + (mSnackBar.isShown() ? " (isShown=true)" : " (isShown=false)") : "null"));
                break;

            case CAM_QUESTION_BARCODE:
                Log.d(TAG, "onPermissionResult (CAM_QUESTION_BARCODE): Granted: " + granted + ". Current mSnackBar: " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() : "null"));
                // Same capture-dismiss-clear steps as the location case, for the barcode request.
                Snackbar snackbarBeforeAction = mSnackBar; // Capture for dismiss logic
                int snackbarHashBeforeAction = (snackbarBeforeAction != null) ? snackbarBeforeAction.hashCode() : 0;

                if (mSnackBar != null && mSnackBar.isShown()) {
                    Log.d(TAG, "onPermissionResult (CAM_QUESTION_BARCODE): Dismissing mSnackBar (hashCode: " + mSnackBar.hashCode() + ")");
                    mSnackBar.dismiss();
                }
                if (mSnackBar != null && mSnackBar.hashCode() == snackbarHashBeforeAction) {
                    mSnackBar = null; // Nullify the specific snackbar that was dismissed.
                    Log.d(TAG, "onPermissionResult (CAM_QUESTION_BARCODE): Nullified mSnackBar (hashCode: " + snackbarHashBeforeAction + ").");
                }
                if (!granted) {
                    Log.w(TAG, "onPermissionResult (CAM_QUESTION_BARCODE): Permission DENIED. Calling requestCameraPermission.");
                    requestCameraPermission(request);
                } else {
                    Log.i(TAG, "onPermissionResult (CAM_QUESTION_BARCODE): Permission GRANTED. Scanning barcode.");
                    // scanBarcode checks the permission again before it starts the scanner.
                    scanBarcode();
                }
                break;

            case CAM_QUESTION_PHOTO:
                Log.d(TAG, "onPermissionResult (CAM_QUESTION_PHOTO): Granted: " + granted + ". Current mSnackBar: " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() : "null"));
                Snackbar snackbarBeforePhotoAction = mSnackBar;
                int snackbarHashBeforePhotoAction = (snackbarBeforePhotoAction != null) ? snackbarBeforePhotoAction.hashCode() : 0;

                if (mSnackBar != null && mSnackBar.isShown()) {
                    Log.d(TAG, "onPermissionResult (CAM_QUESTION_PHOTO): Dismissing mSnackBar (hashCode: " + mSnackBar.hashCode() + ")");
                    mSnackBar.dismiss();
                }
                if (mSnackBar != null && mSnackBar.hashCode() == snackbarHashBeforePhotoAction) {
                    mSnackBar = null; // Nullify the specific snackbar that was dismissed.
                    Log.d(TAG, "onPermissionResult (CAM_QUESTION_PHOTO): Nullified mSnackBar (hashCode: " + snackbarHashBeforePhotoAction + ").");
                }
                // A denied photo permission shows the prompt again; a granted one does nothing
                // more here.
                if (!granted) {
                    Log.w(TAG, "onPermissionResult (CAM_QUESTION_PHOTO): Permission DENIED. Calling requestCameraPermission.");
                    requestCameraPermission(request);
                } else {
                    // The picture is taken on the user's next click.
                    Log.i(TAG, "onPermissionResult (CAM_QUESTION_PHOTO): Permission GRANTED. User will initiate taking picture.");
                }
                break;
            case UNKNOWN:
                Log.w(TAG, "onPermissionResult: Received UNKNOWN request type.");
                break;
        }
    }


  /*
    Begin permissions section
     */

    /**
     * Requests location permission from the user.
     * If previously denied with "Don't ask again", guides user to app settings.
     * Otherwise, shows a Snackbar with an "Allow" button to trigger the system permission dialog.
     * Called from onEnterScreen() and again from onPermissionResult() when the permission was denied.
     * <p>
     * - Decides based on permission status, first-ask status, and rationale:
     * - If permanently denied, shows Snackbar to guide to App Settings.
     * - Otherwise (first time or rationale applicable), shows Snackbar with "ALLOW" to
     * initiate system permission dialog via mMainActivity.requestLocationPermission().
     * - The result of that dialog arrives in onPermissionResult().
     */
    private void requestLocationPermission() {
        Log.d(TAG, "requestLocationPermission: CALLED. Current mSnackBar (before new): " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() + ", isShown: " + mSnackBar.isShown() : "null"));
        if (mSnackBar != null && mSnackBar.isShown()) {
            Log.d(TAG, "requestLocationPermission: Dismissing existing mSnackBar (hashCode: " + mSnackBar.hashCode() + ")");
            mSnackBar.dismiss();
        }
        // The field is cleared on every call, whatever path follows.
        mSnackBar = null; // Reset before showing a new one

        if (mMainActivity == null) {
            Log.e(TAG, "requestLocationPermission: mMainActivity is null! Cannot proceed.");
            return;
        }

        // Either fine or coarse permission counts as having location permission.
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean appHasLocationPermission = fineLocationGranted || coarseLocationGranted;

        // Check if we should show rationale. This is a good indicator if the user has denied before,
        // but not with "Don't ask again" (in that case, shouldShowRequestPermissionRationale is false).
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean firstTimeAsking = mMainActivity.isFirstTimeAskingPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        Log.d(TAG, "requestLocationPermission: Status - appHasLocationPermission: " + appHasLocationPermission + ", shouldShowFineRationale: " + shouldShowRationale + ", isFirstTimeAskingFine: " + firstTimeAsking);

        // The settings path is taken only when all three hold: no permission, no rationale and the
        // permission was asked before. Example: a first request has firstTimeAsking true and takes
        // the normal path; after a denial with rationale true the normal path is taken again.
        if (!appHasLocationPermission && !shouldShowRationale && !firstTimeAsking) {
            // This state implies user has selected "Don't ask again"
            Log.w(TAG, "requestLocationPermission: Permission previously denied with 'Don't Ask Again'. Guiding to App Settings.");
            // Guide user to app settings
            mSnackBar = Snackbar.make(mView, "Location permission was previously denied. Please enable it in App Settings.", Snackbar.LENGTH_INDEFINITE)
                    .setAction("APP SETTINGS", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "requestLocationPermission: APP SETTINGS tapped.");
                            // A package: URI with this app's package name opens the app's own
                            // details page in system settings.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", mMainActivity.getPackageName(), null);
                            intent.setData(uri);
                            mMainActivity.startActivity(intent);
                            if (mSnackBar != null && mSnackBar.isShown()) {
                                mSnackBar.dismiss();
                            }
                            mSnackBar = null;
                        }
                    });
        } else {
            // This covers the first time asking, or if the user previously denied without checking "Don't ask again"
            Log.d(TAG, "requestLocationPermission: Proceeding with normal permission request flow (either first time or rationale should be shown).");
            mSnackBar = Snackbar.make(mView, "Enable location services to add location data to your measurements.", Snackbar.LENGTH_INDEFINITE);
            // Kept so the click handler clears mSnackBar only while it still holds this Snackbar
            // and not a newer one.
            int newSnackbarHashCode = (mSnackBar != null) ? mSnackBar.hashCode() : 0;
            mSnackBar.setAction(ACTION_ALLOW, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "requestLocationPermission: ACTION_ALLOW tapped for Snackbar (expected hashCode: " + newSnackbarHashCode + ")");
                    Snackbar currentSnackbar = mSnackBar;
                    if (currentSnackbar != null && currentSnackbar.isShown()) {
                        Log.d(TAG, "requestLocationPermission: ACTION_ALLOW onClick - Dismissing Snackbar (hashCode: " + currentSnackbar.hashCode() + ")");
                        currentSnackbar.dismiss();
                    }
                    if (mSnackBar != null && mSnackBar.hashCode() == newSnackbarHashCode) { // Nullify if it's the one we set
                        mSnackBar = null;
                    }
                    // Recorded before the request, so the next call sees firstTimeAsking as false
                    // and can tell a permanent denial apart.
                    mMainActivity.setPermissionAsked(Manifest.permission.ACCESS_FINE_LOCATION);
                    Log.d(TAG, "requestLocationPermission: Calling mMainActivity.requestLocationPermission for LOC_QUESTION.");
                    mMainActivity.requestLocationPermission(mMainActivity, MainActivity.PermissionRequest.LOC_QUESTION);
                }
            });
        }

        // Both branches above assign mSnackBar, so the Snackbar is shown on every path that
        // reaches this point.
        if (mSnackBar != null) {
            Log.d(TAG, "requestLocationPermission: Showing new mSnackBar (hashCode: " + mSnackBar.hashCode() + ")");
            mSnackBar.show();
        } else {
            Log.e(TAG, "requestLocationPermission: mSnackBar was null at the end, could not show. This might indicate an issue if a prompt was expected.");
        }
    }

    /**
     * Requests camera (and storage, for photos) permission from the user.
     * Shows a Snackbar with an "Allow" button.
     * Called by scanBarcode(), takePicture() and by onPermissionResult() when the permission was denied.
     * <p>
     * - The "ALLOW" button dismisses the Snackbar and triggers mMainActivity.requestCameraPermission().
     * - The result arrives in onPermissionResult().
     *
     * @param request The {@link MainActivity.PermissionRequest} (e.g., CAM_QUESTION_BARCODE, CAM_QUESTION_PHOTO)
     *                indicating the specific camera-related action being attempted.
     */
    private void requestCameraPermission(MainActivity.PermissionRequest request) {
        Log.d(TAG, "requestCameraPermission: CALLED for request type: " + request.name() + ". Current mSnackBar (before new): " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() + ", isShown: " + mSnackBar.isShown() : "null"));
        if (mSnackBar != null && mSnackBar.isShown()) {
            Log.d(TAG, "requestCameraPermission: Dismissing existing mSnackBar (hashCode: " + mSnackBar.hashCode() + ")");
            mSnackBar.dismiss();
        }
        mSnackBar = null;

        mSnackBar = Snackbar.make(mView, "Scanning barcodes or taking photos requires the camera permission as well as permission to access external storage.", Snackbar.LENGTH_INDEFINITE);
        // Kept so the click handler can tell whether mSnackBar still holds this Snackbar; either
        // way it dismisses whatever Snackbar is on screen.
        int newCameraSnackbarHashCode = mSnackBar.hashCode();
        Log.d(TAG, "requestCameraPermission: Created and showing new mSnackBar (hashCode: " + newCameraSnackbarHashCode + ") for request: " + request.name());

        mSnackBar.setAction(ACTION_ALLOW, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "requestCameraPermission: ACTION_ALLOW tapped for Snackbar (expected hashCode: " + newCameraSnackbarHashCode + ")");
                Snackbar snackbarToDismiss = null;
                if (mSnackBar != null && mSnackBar.hashCode() == newCameraSnackbarHashCode) {
                    snackbarToDismiss = mSnackBar;
                    Log.d(TAG, "requestCameraPermission: Action onClick - Current mSnackBar matches the one action was set on.");
                } else if (mSnackBar != null) {
                    Log.w(TAG, "requestCameraPermission: Action onClick - Current mSnackBar (hashCode: " + mSnackBar.hashCode() + ") is DIFFERENT for request " + request.name() + " (expected: " + newCameraSnackbarHashCode + ").");
                    snackbarToDismiss = mSnackBar; // Still try to dismiss it as it's the active one
                } else {
                    Log.w(TAG, "requestCameraPermission: Action onClick - Current mSnackBar is null for request " + request.name() + ".");
                }

                if (snackbarToDismiss != null && snackbarToDismiss.isShown()) {
                    Log.d(TAG, "requestCameraPermission: Action onClick - Attempting to dismiss Snackbar (hashCode: " + snackbarToDismiss.hashCode() + ")");
                    snackbarToDismiss.dismiss();
                } else if (snackbarToDismiss != null) {
                    Log.d(TAG, "requestCameraPermission: Action onClick - Snackbar (hashCode: " + snackbarToDismiss.hashCode() + ") was not shown. Not dismissing.");
                } else {
                    Log.d(TAG, "requestCameraPermission: Action onClick - No snackbar to dismiss.");
                }
                // The same request value is passed on, so the result reaches the matching camera
                // case in onPermissionResult.
                mMainActivity.requestCameraPermission(request);
            }
        });
        mSnackBar.show();
    }
  /*
    End permissions section
     */

    @Override
    public boolean onBackPressed() {
        if (mState == State.STATE_MEASURING) {
            cancelBluetooth();
            L.log("onBackPressed in MeasurementScreen");
            moveToState(State.STATE_QUESTION);
            return true;
        }
        return false;
    }

    /**
     * Posted to the UI thread because it adds views; the project's protocols and questions and the
     * accuracy flag go to MeasurementPopulationHelper, which fills mLayoutMeasurementItems.
     */
    private void savePopulateMeasurementScreen(final Measurement loadedMeasurement, final boolean finalAccuracyLow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final JsonArray protocolsToString = mProject.getProtocols().getAsJsonArray();
                final ArrayList<Question> questions = mProject.getQuestions();
                MeasurementPopulationHelper.populateMeasurementScreen(mApplication, loadedMeasurement,
                        mLayoutMeasurementItems, mLayoutInflater, questions, protocolsToString, finalAccuracyLow);

            }
        });
    }


    public Project getProject() {
        return mProject;
    }

    /**
     * This method determines if a re measurement for this measurement header can actually happen
     *
     * @param measurementHeader measurement Header
     * @return a boolean indicating if this measurement header can be remeasured or not
     */
    public static boolean canRemeasure(MeasurementHeader measurementHeader) {
        return measurementHeader != null;
    }

    /**
     * Loads the header's project, restores its stored answers into the questions and collapses
     * them all. mRemeasurement stays set so that Accept deletes the old entry after storing the
     * new one.
     */
    public void remeasure(MeasurementHeader measurementToRemeasure) {
        if (!canRemeasure(measurementToRemeasure)) {
            L.log("unable to remeasure: missing measurement");
            schnack("Select a measurement before remeasuring.", "OK", Snackbar.LENGTH_LONG);
            return;
        }
        mRemeasurement = measurementToRemeasure;
        // A missing project undoes the assignment above, so no entry is deleted later.
        Project p = mApplication.getProjectById(measurementToRemeasure.getProjectId());
        if (p == null) {
            mRemeasurement = null;
            L.log("unable to find project: %d", measurementToRemeasure.getProjectId());
            schnack("Unable to find project for this measurement",
                    "", Snackbar.LENGTH_LONG);
            return;
        }
        setProject(p);
        for (Question q : p.getQuestions()) {
            // Every stored answer is compared with every question; the key must equal the question
            // id as a decimal string, so question 42 matches the key "42".
            for (Map.Entry<String, JsonElement> ua : measurementToRemeasure.getUserAnswers().entrySet()) {
                if (ua.getKey().equals("" + q.getId())) {
                    switch (q.getType()) {
                        // The answer becomes the index of the option whose text equals the stored
                        // string; if no option matches, no answer is set, and if several match,
                        // the last one wins.
                        case TEXT:
                            for (int i = 0; i < q.valuesAsStringArray().size(); ++i) {
                                if (q.valuesAsStringArray().get(i).equals(ua.getValue().getAsString())) {
                                    q.setAnswer(q.new OptionAnswer(i));
                                }
                            }
                            break;
                        case IMAGE:
                            // Same index lookup as for text, compared against each image option's
                            // answer string.
                            for (int i = 0; i < q.valuesAsImages().size(); ++i) {
                                if (q.valuesAsImages().get(i).getAnswer().equals(ua.getValue().getAsString())) {
                                    q.setAnswer(q.new OptionAnswer(i));
                                }
                            }
                            break;
                        case CUSTOM:
                            // Custom answers are restored as the raw stored string.
                            q.setAnswer(q.new CustomAnswer(ua.getValue().getAsString()));
                            break;
                        case PHOTO:
                            Question.PhotoAnswer photoAnswer = q.new PhotoAnswer();
                            // A photo answer is stored as a file:// URI; the file is its path.
                            // This code does not check whether the file still exists.
                            photoAnswer.setImageFile(new File(ua.getValue().getAsString().replaceFirst("^file://", "")));
                            q.setAnswer(photoAnswer);
                            break;
                        // Other question types are left without an answer.
                        default:
                            break;
                    }
                }
            }
            // Runs for every question, answered or not, so the whole list opens collapsed with its
            // increment info reset.
            q.setCollapsed(true);
            q.setIncrementInfo(new Question.IncrementInfo(-1, -1, -1));
        }
        mAdapter.notifyDataSetChanged();
    }

    public void onItemSelected(final int index, String item) {
        L.log("%s, %d: item selected", item, index);
    }

    /**
     * Implementation of onSnackActionPressed(String action) — called when the action button
     * on a persistent Snackbar (created by BaseScreen) is pressed.
     * <p>
     * For ACTION_RELOAD ("Reload") on the question or directions state, navigates to the projects screen;
     * every other action is passed on to the base class.
     *
     * @param action The string identifier for the action taken on the Snackbar.
     */
    @Override
    public void onSnackActionPressed(String action) {
        // Reload leads to the projects screen only while questions or directions are shown; during
        // a measurement or on the result it goes to the base class.
        if (ACTION_RELOAD.equals(action)
                && (mState == State.STATE_QUESTION
                || mState == State.STATE_DIRECTIONS)) {
            mMainActivity.navigateTo(Screen.PROJECTS);
        } else {
            super.onSnackActionPressed(action);
        }
    }

    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    /**
     * Shows a dialog asking the user to enable system location services.
     * This is called if app permission is granted but system location services are off.
     */
    private void showEnableLocationServicesDialog() {
        Log.d(TAG, "showEnableLocationServicesDialog: CALLED. Current mSnackBar: " + (mSnackBar != null ? "hashCode: " + mSnackBar.hashCode() + ", isShown: " + mSnackBar.isShown() : "null"));
        if (mSnackBar != null && mSnackBar.isShown()) {
            // This dialog will be shown instead, so dismiss any existing Snackbar.
            Log.d(TAG, "showEnableLocationServicesDialog: Dismissing existing mSnackBar (hashCode: " + mSnackBar.hashCode() + ") before showing dialog.");
            mSnackBar.dismiss();
            mSnackBar = null;
        }

        // A dialog needs a live activity window, so nothing is shown while the activity is
        // finishing or destroyed.
        if (mMainActivity == null || mMainActivity.isFinishing() || mMainActivity.isDestroyed()) {
            Log.e(TAG, "showEnableLocationServicesDialog: MainActivity is not available, cannot show dialog.");
            return;
        }

        new AlertDialog.Builder(mMainActivity)
                .setTitle("Location Services Disabled")
                .setMessage("For accurate measurements, please enable system Location Services (GPS).")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    Log.d(TAG, "showEnableLocationServicesDialog: 'Open Settings' clicked.");
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    try {
                        // Starting the settings screen can fail if no activity handles the intent;
                        // the failure is logged and reported instead of thrown.
                        mMainActivity.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "showEnableLocationServicesDialog: Could not start ACTION_LOCATION_SOURCE_SETTINGS", e);
                        schnack("Could not open location settings.", "", Snackbar.LENGTH_LONG);
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Log.d(TAG, "showEnableLocationServicesDialog: 'Cancel' clicked. Location data will be unavailable or defaulted.");
                    if (mLastLocation == null) {
                        mLastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                        mLastLocation.setLatitude(0);
                        mLastLocation.setLongitude(0);
                        Log.w(TAG, "showEnableLocationServicesDialog: User cancelled. Defaulting location to 0/0.");
                        schnack("Location will be set to 0,0 as system services are off.", "", Snackbar.LENGTH_LONG);
                    }
                })
                .setCancelable(false) // User must make a choice
                .show();
    }
}
