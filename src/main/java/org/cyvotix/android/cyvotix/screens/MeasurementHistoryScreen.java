/*
 * Shows the stored measurements in a list, opens one in a detail view, and lets the user delete,
 * annotate, photograph, upload or clean them up, either for the open measurement or for a
 * multi-selection. Headers come from App, are shown by MeasurementHistoryAdapter, and toolbar
 * items are switched between list, selection and single-measurement layouts as the mode changes.
 * Confirmations go through snackbar prompts whose action labels come back into
 * onSnackActionPressed. A single upload uses an inline callback. A batch upload queues headers in
 * mUploading and sends them one after another through mUploadAllCallback, and while that queue is
 * non-empty no new upload starts. mMeasurementHeader is the measurement that single-item actions
 * work on, and mState only records whether the list or the detail view is showing.
 */
package org.cyvotix.android.cyvotix.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Measurement;
import org.cyvotix.android.cyvotix.model.MeasurementHeader;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.MeasurementHistoryAdapter;
import org.cyvotix.android.cyvotix.screens.helpers.MeasurementPopulationHelper;
import org.cyvotix.android.cyvotix.screens.ui.DividerItemDecoration;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.MeasurementResponse;

public class MeasurementHistoryScreen extends BaseScreen {

	/**
	 * Snackbar action labels: the ones passed to schnack are compared again in
	 * onSnackActionPressed to decide what to do, so a label must match in both places.
	 */
	private static final String ACTION_DELETE = "Delete";
	private static final String ACTION_UPLOAD = "Upload All";
	private static final String ACTION_RELOAD = "Reload";
    /**
     * Label for the permission snackbar, which has its own click listener and does not go through
     * onSnackActionPressed.
     */
    private static final String ACTION_ALLOW = "Allow";

    /**
     * Container for the measurement list; it slides out when the detail view opens.
     */
    private final ViewGroup mLayoutMeasurements;

	/**
	 * Container for the detail view of one measurement; transition() compares against it to pick
	 * the slide direction.
	 */
	private final ViewGroup mLayoutMeasurementResult;

	/**
	 * Filled with one row per item by MeasurementPopulationHelper each time a measurement is
	 * populated.
	 */
	private final LinearLayout mLayoutMeasurementItems;

	private final Button mBtNewMeasurement;

	private final RecyclerView mRecyclerView;

    private final Button mBtUploadAll;

    /**
     * Measurement that single-item actions work on; it is set by populateMeasurementScreen and
     * onNewMeasurement, and it stays set after returning to the list, so comment, upload, delete
     * and picture fall back to it when nothing is selected.
     */
    private MeasurementHeader mMeasurementHeader = null;

	/**
	 * Read only by onBackPressed to decide whether Back should return from the detail view to the
	 * list.
	 */
	private State mState = State.LIST;

    private final LayoutInflater mLayoutInflater;

    /**
     * Bound to the main looper so the delayed runnable in transition() can touch the window and
     * views.
     */
    private final Handler mHandler;

	/**
	 * One dialog and one EditText reused for every note edit; showNotesDialog resets the text
	 * before each show.
	 */
	private final AlertDialog mNotesDialog;

    private final EditText mEditTextNotes;

    private final MeasurementHistoryAdapter mAdapter;

    /**
     * Shared by both buttons and tells them apart by comparing the clicked view.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtUploadAll) {
                // Only asks for confirmation; the upload starts when ACTION_UPLOAD comes back in
                // onSnackActionPressed, and then it covers the selection if there is one.
                schnack("Upload all measurements?", ACTION_UPLOAD, Snackbar.LENGTH_SHORT);
            } else if (view == mBtNewMeasurement) {
				mMainActivity.onNewMeasurementPressed();
            }
        }
    };

    /**
     * One interpolator shared by every slide animation in transition().
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    public MeasurementHistoryScreen(App application, MainActivity activity) {
		super(application, activity, Screen.MEASUREMENT_HISTORY);

        mLayoutInflater = LayoutInflater.from(activity);
        mHandler = new Handler(mApplication.getMainLooper());

        // The adapter receives this screen so it can report selection changes back through
        // onItemSelected and onAllItemsDeselected.
        mAdapter = new MeasurementHistoryAdapter(application, this);
		mRecyclerView = mView.findViewById(R.id.rv_measurements);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(application, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mMainActivity));

		mLayoutMeasurements = (ViewGroup) findViewById(R.id.layout_measurements);

        mLayoutMeasurementResult = (ViewGroup) findViewById(R.id.layout_measurement_result);
		mLayoutMeasurementItems = (LinearLayout) findViewById(R.id.layout_measurement_items);
		mBtNewMeasurement = (Button) findViewById(R.id.bt_new_measurement);
		mBtUploadAll = (Button) findViewById(R.id.bt_upload_all);

		mBtUploadAll.setOnClickListener(mOnClickListener);
		mBtNewMeasurement.setOnClickListener(mOnClickListener);

        // Inflated without a parent because the views become the content of the AlertDialogs built
        // below.
        mEditTextNotes = (EditText) mLayoutInflater.inflate(R.layout.layout_alert_notes, null, false);
        mCleanupLayout = (ViewGroup) mLayoutInflater.inflate(R.layout.layout_cleanup, null, false);
        mDaysPicker = mCleanupLayout.findViewById(R.id.np_days);

		// The dialogs must be built after the EditText and cleanup layout above are inflated,
		// because the builders take those views.
		mNotesDialog = buildNotesDialog();
        mCleanupDialog = buildCleanupDialog();
	}

	@Override
	public boolean onBackPressed() {
        // Back first clears a multi-selection and restores the list menu, and only without a
        // selection does it leave the detail view.
        if (mAdapter.isAnySelected()) {
            mAdapter.cancelSelection();
			showMenuForList();
			return true;
		}

		if (mState == MeasurementHistoryScreen.State.MEASUREMENT) {
			mState = MeasurementHistoryScreen.State.LIST;
			showList();
			return true;
		}
		// Returning false lets the caller handle Back when the list is showing with nothing
		// selected.
		return false;
	}


    @Override
    public void onEnterScreen() {
        // Reloads the headers from App on each entry, so changes made on other screens appear, and
        // resets to the list view.
        mAdapter.updateMeasurements(mApplication.getMeasurements());
		mState = MeasurementHistoryScreen.State.LIST;
		showList();
        showMenuForList();
        super.onEnterScreen();
    }

	@Override
	public void onExitScreen() {
		// Hides this screen's toolbar items, dismisses a pending permission snackbar and drops the
		// selection so none of them leak into the next screen.
		restoreMenuItems();
        if (mSnackBar != null)
            mSnackBar.dismiss();
        mAdapter.deselectAll();
		super.onExitScreen();
	}

    Snackbar mSnackBar = null;

    @Override
    public void onSnackActionPressed(String action) {

        if (action.equals(ACTION_DELETE)) {
            if (mAdapter.isAnySelected() && mAdapter.anySelectedIsNotUploaded()) {
                // Iterates over a copy, so the loop is unaffected if deleteMeasurement changes the
                // application's list, and it skips uploaded or in-flight measurements.
                ArrayList<MeasurementHeader> headers = new ArrayList<MeasurementHeader>(mApplication.getMeasurements());
                for (final MeasurementHeader header : headers) {
                    if (header.isSelected()) {
                        if (!header.isUploading() && !header.isUploaded())
                            mApplication.deleteMeasurement(header);
                    }
                }
                showMenuForList();
                mAdapter.deselectAll();
                mAdapter.updateMeasurements(mApplication.getMeasurements());
            } else {
                // Without an eligible selection, the delete applies to the measurement open in the
                // detail view and then returns to the list.
                if (mMeasurementHeader != null) {
                    mApplication.deleteMeasurement(mMeasurementHeader);
                    mState = State.LIST;
                    showList();
                    mAdapter.updateMeasurements(mApplication.getMeasurements());
                }
            }
        }
		else if (action.equals(ACTION_UPLOAD)) {
            // With any selection, only the selected measurements are uploaded; otherwise every
            // eligible one is.
            boolean selectedOnly = mAdapter.isAnySelected();
            uploadAll(selectedOnly);
		} else if (action.equals(ACTION_RELOAD)) {
			mMainActivity.navigateTo(Screen.PROJECTS);
		}
		super.onSnackActionPressed(action);
	}

	/**
	 * Makes the new measurement the current one; with auto-upload on it is sent at once, and
	 * upload() also switches to the list view.
	 */
	public void onNewMeasurement(MeasurementHeader measurementHeader) {
		mMeasurementHeader = measurementHeader;
		if (mApplication.isAutoUpload()) {
			upload();
		}
	}

	public void showMeasurement(MeasurementHeader measurementHeader) {

        // A measurement that is uploading cannot be opened.
        if (measurementHeader.isUploading())
            return;

		// A project id of -1 skips the project lookup; any other id must name a project in the
		// active list, otherwise only a notice is shown.
		if (measurementHeader.getProjectId() != -1) {
			Project p = mApplication.getProjectById(measurementHeader.getProjectId());
			if (p == null) {
				schnack("Project has not been found within the active projects list.", "OK");
				return;
			}
		}
		mState = MeasurementHistoryScreen.State.MEASUREMENT;
        setTitle("");
        populateMeasurementScreen(measurementHeader);
		// Editing actions are hidden both for uploaded measurements and for ones with project id
		// -1, whatever the parameter name says.
		showMenuForSingleMeasurement(measurementHeader.isUploaded() || measurementHeader.getProjectId() == -1);
		transition(mLayoutMeasurements, mLayoutMeasurementResult);
	}

	/**
	 * Always slides from the detail view to the list; it does not change mState, so callers set it
	 * themselves.
	 */
	public void showList() {
        setTitle("Measurement");
        showMenuForList();
        transition(mLayoutMeasurementResult, mLayoutMeasurements);
	}

	private enum State {
		LIST, MEASUREMENT
	}

	/**
	 * Collects the protocols and questions used to render the measurement. With a known project
	 * both come from the project. With project id -1 the protocols are rebuilt from the
	 * protocol_id of each data sample and the questions stay empty. With any other id whose
	 * project is missing, both stay empty.
	 */
	private void populateMeasurementScreen(MeasurementHeader measurementHeader) {
		mMeasurementHeader = measurementHeader;
		JsonArray protocolArray = new JsonArray();
		ArrayList<Question> questions = new ArrayList<Question>();

		Project selectedProject = mApplication.getProjectById(measurementHeader.getProjectId());
		if (selectedProject != null) {
			protocolArray = selectedProject.getProtocols().getAsJsonArray();
			questions = selectedProject.getQuestions();
		} else {
			if (measurementHeader.getProjectId() == -1) {
				Measurement measurement = mApplication.loadMeasurement(mMeasurementHeader);
				if (measurement == null) {
					L.log("unable to lead measurement");
					return;
				}
				try {
					// Protocol ids not found through getProtocolById are skipped; an exception,
					// such as a sample without protocol_id, ends the loop and keeps the protocols
					// gathered so far.
					for (int i = 0; i < measurement.getDataSamples().size(); i++) {
						int protocolId = measurement.getDataSamples().get(i).getAsJsonObject()
								.get("protocol_id").getAsInt();
						L.log("protocol_id = " + protocolId);
						Protocol protocol = mApplication.getProtocolById(protocolId);
						if (protocol != null) {
							// Serialised to a JsonObject so that protocols rebuilt here have the
							// same shape as the project's protocol array.
							JsonObject object = App.GSON.toJsonTree(protocol)
									.getAsJsonObject();
							protocolArray.add(object);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The measurement is loaded again here because it is needed for every branch, not only the
		// project-less one.
		Measurement measurement = mApplication.loadMeasurement(measurementHeader);

        MeasurementPopulationHelper.populateMeasurementScreen(mApplication, measurement, mLayoutMeasurementItems, mLayoutInflater, questions, protocolArray, false);

	}

	/**
	 * Slides both containers together by 1.1 times the content width, so the incoming one starts
	 * fully off-screen. For example, with a width of 1000 the incoming list starts at -1100 when
	 * going back, both move by +1100, and the list ends at 0 while the detail view ends at 1100,
	 * off the right edge. Opening a measurement mirrors this from the right.
	 */
	public void transition(final ViewGroup layoutFrom, final ViewGroup layoutTo) {
        boolean left = layoutFrom == mLayoutMeasurementResult; // else right

		View content = mMainActivity.findViewById(android.R.id.content);
        int width = content.getWidth();
		layoutTo.setVisibility(View.VISIBLE);

        if (left) {
            layoutTo.setTranslationX(-width * 1.1f);
            layoutFrom.setTranslationX(0);
            layoutTo.animate().setInterpolator(mInterpolator).translationXBy(width * 1.1f);
            layoutFrom.animate().setInterpolator(mInterpolator).translationXBy(width * 1.1f);
        } else {
            layoutTo.setTranslationX(width * 1.1f);
            layoutFrom.setTranslationX(0);
            layoutTo.animate().setInterpolator(mInterpolator).translationXBy(width * -1.1f);
            layoutFrom.animate().setInterpolator(mInterpolator).translationXBy(width * -1.1f);
        }
        // block touches while the animation runs
        mMainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The fixed 500 ms delay is independent of the animation's duration; after it, touch input
        // is enabled again and the outgoing layout is removed from layout. Changing the animation
        // length means changing this delay too.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                layoutFrom.setVisibility(View.GONE);
            }
        }, 500);
	}

	/**
	 * Used when leaving the screen: hides every history action and shows action_multispeq again.
	 */
	private void restoreMenuItems() {
		mMainActivity.getMenuItem(R.id.action_delete).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_select_all).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_upload).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_comment).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_remeasure).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_take_picture).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_cleanup).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_multispeq).setVisible(true);
	}

    private void showMenuForSingleMeasurement(boolean uploaded) {
        mMainActivity.getMenuItem(R.id.action_delete).setVisible(false);
        mMainActivity.getMenuItem(R.id.action_select_all).setVisible(false);
        // This later call sets the final visibility of action_delete, overriding the hide two
        // lines above.
        mMainActivity.getMenuItem(R.id.action_delete).setVisible(!uploaded);
        mMainActivity.getMenuItem(R.id.action_upload).setVisible(!uploaded);
        mMainActivity.getMenuItem(R.id.action_comment).setVisible(!uploaded);
        mMainActivity.getMenuItem(R.id.action_remeasure).setVisible(!uploaded);
        mMainActivity.getMenuItem(R.id.action_take_picture).setVisible(!uploaded);
        mMainActivity.getMenuItem(R.id.action_multispeq).setVisible(false);
        mMainActivity.getMenuItem(R.id.action_cleanup).setVisible(false);
    }


	/**
	 * Only delete and upload are offered for a selection, and only when at least one selected
	 * measurement is not uploaded.
	 */
	private void showMenuForSelectedMeasurements(boolean anyNotUploaded) {
		mMainActivity.getMenuItem(R.id.action_delete).setVisible(anyNotUploaded);
		mMainActivity.getMenuItem(R.id.action_select_all).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_upload).setVisible(anyNotUploaded);
		mMainActivity.getMenuItem(R.id.action_comment).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_remeasure).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_take_picture).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_multispeq).setVisible(false);
        mMainActivity.getMenuItem(R.id.action_cleanup).setVisible(false);
	}

	/**
	 * Plain list mode offers select-all and cleanup and nothing else.
	 */
	private void showMenuForList() {
		mMainActivity.getMenuItem(R.id.action_select_all).setVisible(true);
		mMainActivity.getMenuItem(R.id.action_delete).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_upload).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_comment).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_remeasure).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_take_picture).setVisible(false);
		mMainActivity.getMenuItem(R.id.action_multispeq).setVisible(false);
        mMainActivity.getMenuItem(R.id.action_cleanup).setVisible(true);
	}

    public void onMenuItemPressed(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.action_comment:
				showNotesDialog();
				break;
            case R.id.action_cleanup:
                showCleanupDialog();
                break;
			case R.id.action_remeasure:
                // Remeasuring needs a current measurement that MeasurementScreen accepts;
                // otherwise the user is told and the list menu is restored.
                if (!MeasurementScreen.canRemeasure(mMeasurementHeader)) {
                    schnack("Select a measurement before remeasuring.", "OK", Snackbar.LENGTH_LONG);
                    showMenuForList();
                } else {
					mMainActivity.remeasure(mMeasurementHeader);
                }
				break;
			case R.id.action_take_picture:
                L.log("taking picture");
				// Without the camera permission the snackbar asks for it, and onPermissionResult
				// takes the picture once it is granted.
				if (!mMainActivity.hasCameraPermission()) {
					requestCameraPermission(MainActivity.PermissionRequest.CAM_HISTORY_PHOTO);
				} else {
					mMainActivity.takePicture(MainActivity.ActivityRequest.PICTURE_HISTORY);
				}
				break;
            case R.id.action_select_all: {
                // Selects only measurements that are neither uploaded nor uploading, and takes the
                // list index as the adapter position, so the adapter's order must match
                // getMeasurements().
                for (int i = 0; i < mApplication.getMeasurements().size(); i++) {
                    MeasurementHeader measurementHeader = mApplication.getMeasurements().get(i);
                    if (!measurementHeader.isUploaded() && !measurementHeader.isUploading()) {
                        measurementHeader.setSelected(true);
                        mAdapter.notifyItemChanged(i);
                    }
                }
                // Updates the menu as the adapter's selection callback would, since setting the
                // flags directly does not go through the adapter.
                onItemSelected();
                break;
            }
			case R.id.action_upload:
                // Same rule as the other actions: an eligible selection takes precedence over the
                // measurement open in the detail view.
                if (mAdapter.isAnySelected() && mAdapter.anySelectedIsNotUploaded()) {
                    uploadAll(true);
                } else {
                    if (mMeasurementHeader != null) {
                        upload();
                    }
                }
				break;
			case R.id.action_delete:
				// Only a confirmation; the delete happens in onSnackActionPressed.
				schnack("Would you like to permanently delete the measurement?", ACTION_DELETE, Snackbar.LENGTH_SHORT);
				break;
			default:
				break;
		}
	}

	/**
	 * Uploads the current measurement on its own. It is refused while a batch in mUploading is
	 * running, and it does not add to that queue, so it does not block later batch uploads.
	 */
	private void upload() {
        if (mUploading.size() > 0) {
            schnack("Still uploading, please wait...", "OK");
            return;
        }

        if (mMeasurementHeader != null) {
			final MeasurementHeader measurementHeader = mMeasurementHeader;
            final Measurement measurement = mApplication.loadMeasurement(measurementHeader);
            // Marked as uploading before the request so the list row shows the in-flight state and
            // showMeasurement refuses to open it.
            measurementHeader.setUploading(true);
			mAdapter.updateMeasurement(measurement);

            mApplication.uploadMeasurement(measurement, new WebRequest.IWebRequestCallback() {
				@Override
				public void onSuccess(String s, int statusCode) {
					L.log("answer for upload request");
					L.log(s);
					JsonParser parser = new JsonParser();
					try {
						JsonElement jsonTree = parser.parse(s);
						if (jsonTree.isJsonObject()) {
							JsonObject json = jsonTree.getAsJsonObject();
							if (json.has("status")) {
								if (json.get("status").getAsString().equals("success")) {
									measurementHeader.setUploaded(true);
									measurement.setUploaded(true);
								} else {
									if (json.has("notice")) {
										throw new IllegalArgumentException(json.get("notice").getAsString());
									} else {
										throw new IllegalArgumentException("error uploading data, no reason given");
									}
								}
							} else {
								throw new IllegalArgumentException("response has no status information");
							}

						} else {
							throw new IllegalArgumentException("response not a json object");
						}
					} catch (Exception e) {
						e.printStackTrace();
						measurementHeader.setUploaded(false);
						measurement.setUploaded(false);
						// Only exceptions that carry a message are shown to the user; the flags
						// are reset either way.
						if (e.getMessage() != null) {
							schnack("Error uploading data " + e.getMessage(), "OK");
						}
					}
					// Success and failure both end here: clear the uploading flags, restore the
					// original answers, save the measurement, then refresh its row on the UI
					// thread.
					measurement.setUploading(false);
					measurement.restoreOriginalAnswers();
					measurementHeader.setUploading(false);
					measurementHeader.restoreOriginalAnswers();
                    try {
                        mApplication.updateMeasurement(measurement);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyMeasurementChanged(measurementHeader);
						}
					});
				}

				@Override
				public void onError(int i, String s) {
					// The empty action label means the snackbar offers no action that reaches
					// onSnackActionPressed.
					schnack("There was an error uploading measurement, make sure you are connected to the internet", "", Snackbar.LENGTH_LONG);
                    measurement.setUploaded(false);
                    measurement.setUploading(false);
                    measurement.restoreOriginalAnswers();
                    measurementHeader.setUploaded(false);
                    measurementHeader.setUploading(false);
                    measurementHeader.restoreOriginalAnswers();
                    try {
                        mApplication.updateMeasurement(measurement);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyMeasurementChanged(measurementHeader);
						}
					});
				}
			});

			// Switches to the list right after sending, without waiting for the server reply.
			mState = State.LIST;
			showList();
		}
	}

	/**
	 * Batch upload queue: the head is the measurement whose request is in flight, and the others
	 * wait in order. A non-empty queue means a batch is running, which both upload() and
	 * uploadAll() check.
	 */
	ArrayList<MeasurementHeader> mUploading = new ArrayList<>();

    /**
     * Queues every measurement that is not uploaded, not uploading and has a project id other than
     * -1, and with selectedOnly only the selected ones. For example, with A uploaded, B selected
     * and C unselected, selectedOnly queues just B. Only the head is sent here, and the callback
     * sends the rest.
     */
    private void uploadAll(boolean selectedOnly) {
        if (mUploading.size() > 0) {
            schnack("Already uploading, please wait until finished", "", Snackbar.LENGTH_LONG);
            return;
        }
        for (MeasurementHeader measurement : mApplication.getMeasurements()) {
			if (!measurement.isUploading() && !measurement.isUploaded() && measurement.getProjectId() != -1) {
                if (!selectedOnly || measurement.isSelected()) {
                    // Each queued measurement is flagged as uploading up front so the rows show it
                    // and it cannot be queued twice.
                    measurement.setUploading(true);
                    mAdapter.notifyMeasurementChanged(measurement);
                    mUploading.add(measurement);
                }
			}
		}
        // The selection is cleared once the queue is built, because the queue now holds the
        // measurements to send.
        mAdapter.deselectAll();
        showMenuForList();
        if (mUploading.size() > 0) {
            Measurement measurement = mApplication.loadMeasurement(mUploading.get(0));
            mApplication.uploadMeasurement(measurement, mUploadAllCallback);
        }
	}

	/**
	 * Handles one queued upload at a time: on success it marks the head uploaded, saves it,
	 * removes it and sends the next with this same callback; on any failure handleError cancels
	 * the rest of the batch.
	 */
	private final WebRequest.IWebRequestCallback mUploadAllCallback = new WebRequest.IWebRequestCallback() {
		@Override
		public void onSuccess(String s, int statusCode) {
			// Unlike the single upload, a status other than 200 is treated as failure before the
			// body is read.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				L.log("uploading measurement failed");
                handleError();
				schnack("There was an error uploading the remaining measurements, the server encountered a problem.", "", Snackbar.LENGTH_LONG);
				return;
			}
			MeasurementResponse response;
			try {
				response = App.GSON.fromJson(s,	MeasurementResponse.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				L.log("can't parse response, %s", s);
				schnack("Unable to parse server response", "", Snackbar.LENGTH_LONG);
                handleError();
				return;
			}
			// A null status and any status other than "success" both end the batch; for the latter
			// the server notice is shown when it is not empty.
			if (response.getStatus() == null || response.getStatus().equals("success")) {

                if (response.getStatus() == null) {
                    schnack("Unable to interpret server response, upload failed.", "", Snackbar.LENGTH_LONG);
                    handleError();
                    return;
                }
			} else {
				if (response.getNotice() != null && !response.getNotice().isEmpty()) {
				    L.log("error uploading measurement: %s", response.getNotice());
					schnack("Server encountered error: " + response.getNotice(), "", Snackbar.LENGTH_LONG);
				} else {
					schnack("There was an error uploading the remaining measurements, the server encountered a problem.", "", Snackbar.LENGTH_LONG);
				}
                handleError();
				return;
			}

            // Head of the queue is the measurement whose request just returned, because only the
            // head is in flight.
            final MeasurementHeader measurementHeader = mUploading.get(0);
            Measurement measurement = mApplication.loadMeasurement(measurementHeader);
            measurementHeader.setUploaded(true);
            measurementHeader.setUploading(false);
            measurementHeader.restoreOriginalAnswers();
            measurement.setUploaded(true);
            measurement.setUploading(false);
            measurement.restoreOriginalAnswers();
            try {
                mApplication.updateMeasurement(measurement);
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyMeasurementChanged(measurementHeader);
                }
            });
            // Removed only after its state is saved, so a failure up to this point would still
            // find it at the head.
            mUploading.remove(0);
            if (mUploading.size() > 0) {
                // The next measurement is sent by passing this callback again, which keeps the
                // uploads sequential.
                mUploading.get(0).setUploading(true);
                Measurement nextMeasurement = mApplication.loadMeasurement(mUploading.get(0));
                mApplication.uploadMeasurement(nextMeasurement, this);
            } else {
                schnack("Done uploading measurements", "", Snackbar.LENGTH_LONG);
            }
		}

		@Override
		public void onError(int i, String error) {
			schnack("There was an error uploading the remaining measurements, make sure you are connected to the internet", "", Snackbar.LENGTH_LONG);
            handleError();
		}

		// Cancels the batch. Only the head's Measurement is reset and written back; the other
		// queued headers are reset in memory only, then the queue is cleared so new uploads are
		// accepted again and the whole list is redrawn.
		private void handleError() {
            // Returns early when the queue is already empty, so a repeated error does not call
            // get(0) on an empty list.
            if (mUploading.size() <= 0) {
                return;
            }
            final MeasurementHeader measurementHeader = mUploading.get(0);
            Measurement measurement = mApplication.loadMeasurement(measurementHeader);
            measurementHeader.setUploaded(false);
            measurementHeader.setUploading(false);
            measurementHeader.restoreOriginalAnswers();
            measurement.setUploaded(false);
            measurement.setUploading(false);
            measurement.restoreOriginalAnswers();
            try {
                mApplication.updateMeasurement(measurement);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (MeasurementHeader header : mUploading) {
                header.setUploading(false);
                header.setUploaded(false);
            }
            mUploading.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
	};

	/**
	 * Saves the trimmed note text. With an eligible selection it goes to every selected
	 * measurement that is neither uploaded nor uploading; otherwise it goes to the current
	 * measurement. Header and Measurement are both updated so the list and the stored data agree.
	 */
	private final DialogInterface.OnClickListener mSaveNoteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface alertDialog, int i) {
            if (mAdapter.isAnySelected() && mAdapter.anySelectedIsNotUploaded()) {
                for (MeasurementHeader measurement : mAdapter.getSelected()) {
                    if (!measurement.isUploaded() && !measurement.isUploading()) {
                        Measurement m = mApplication.loadMeasurement(measurement);
                        measurement.setNote(mEditTextNotes.getText().toString().trim());
                        m.setNote(mEditTextNotes.getText().toString().trim());
                        try {
                            mApplication.updateMeasurement(m);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (mMeasurementHeader != null) {
                Measurement measurement = mApplication.loadMeasurement(mMeasurementHeader);
                mMeasurementHeader.setNote(mEditTextNotes.getText().toString().trim());
                measurement.setNote(mEditTextNotes.getText().toString().trim());

                try {
                    // The current measurement is saved and redrawn only when its project is found
                    // in the active list.
                    Project project = mApplication.getProjectById(mMeasurementHeader.getProjectId());
                    if (project == null) {
                        schnack("Project has not been found within the active projects list.", "OK");
                        return;
                    }
                    mApplication.updateMeasurement(measurement);
                    populateMeasurementScreen(mMeasurementHeader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The positive button saves through mSaveNoteListener, and cancelling closes the dialog
     * without saving.
     */
    private AlertDialog buildNotesDialog() {
        return new AlertDialog.Builder(mMainActivity, R.style.AlertDialogStyle)
                .setView(mEditTextNotes)
                .setTitle("Add note for selected measurements")
                .setPositiveButton("Save Note", mSaveNoteListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                }).create();
    }

    private void showNotesDialog() {
        // For a selection the text starts empty, because each selected measurement may have a
        // different note; a single measurement is prefilled with its note, or an empty string when
        // it has none.
        if (mAdapter.isAnySelected() && mAdapter.anySelectedIsNotUploaded()) {
            mEditTextNotes.setText("");
            mNotesDialog.show();
        } else {
            if (mMeasurementHeader != null) {
                String note = mMeasurementHeader.getNote() != null ? mMeasurementHeader.getNote() : "";
                mEditTextNotes.setText(note);
                mNotesDialog.show();
            }
        }
    }

	/**
	 * Passes the picked number of days to cleanupMeasurements and reloads the adapter from the
	 * resulting list.
	 */
	private final DialogInterface.OnClickListener mCleanupDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			mApplication.cleanupMeasurements(mDaysPicker.getValue());
            mAdapter.updateMeasurements(mApplication.getMeasurements());
		}
	};

    /**
     * Built once in the constructor and reused by showCleanupDialog.
     */
    private final AlertDialog mCleanupDialog;

    private AlertDialog buildCleanupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.AlertDialogStyle);
        // Same NumberPicker as mDaysPicker, since both are looked up by np_days in mCleanupLayout;
        // the range here is 0 to 90 days.
        NumberPicker daysPicker  = mCleanupLayout.findViewById(R.id.np_days);
        daysPicker.setMinValue(0);
        daysPicker.setMaxValue(90);
        return builder
                .setView(mCleanupLayout)
                .setTitle("Clean up Measurements")
                .setPositiveButton("Clean uploaded", mCleanupDialogListener)
                .setNegativeButton("Cancel", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                }).create();
    }

    /**
     * Inflated in the constructor before buildCleanupDialog runs, because the dialog uses it as
     * its content.
     */
    private final ViewGroup mCleanupLayout;

    private final NumberPicker mDaysPicker;

    private void showCleanupDialog() {
        mCleanupDialog.show();
    }

    @Override
    public void onActivityResult(MainActivity.ActivityRequest request, int resultCode, Intent intent) {
        // Only results for history pictures that carry an intent are handled here; every result
        // still goes on to the base class.
        if (request == MainActivity.ActivityRequest.PICTURE_HISTORY && intent != null) {
            String path = intent.getStringExtra("file");
			if (resultCode == Activity.RESULT_OK) {
                if (mAdapter.isAnySelected() && mAdapter.anySelectedIsNotUploaded()) {
                    ArrayList<MeasurementHeader> measurementHeaders = new ArrayList<>(mApplication.getMeasurements());
                    for (MeasurementHeader header : measurementHeaders) {
                        if (header.isSelected() && !header.isUploaded() && !header.isUploading()) {
                            Measurement m = mApplication.loadMeasurement(header);
                            header.setPicture("file://" + path);
                            m.setPicture("file://" + path);
                            try {
                                mApplication.updateMeasurement(m);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mAdapter.deselectAll();
                    showMenuForList();
                } else if (mMeasurementHeader != null) {
                    // A single measurement gets the picture only when its project is found among
                    // the active projects.
                    if (mApplication.getProjectById(mMeasurementHeader.getProjectId()) == null) {
                        schnack("Project has not been found within the active projects list.", "OK");
                        return;
					} else {
                        Measurement measurement = mApplication.loadMeasurement(mMeasurementHeader);
                        measurement.setPicture("file://" + path);
						mMeasurementHeader.setPicture("file://" + path);
                        try {
                            mApplication.updateMeasurement(measurement);
                            populateMeasurementScreen(mMeasurementHeader);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
					}
				}
            } else {
                // When the camera returns anything other than RESULT_OK, the file created for the
                // picture is deleted.
                File file = new File(path);
                file.delete();
			}
        }
        super.onActivityResult(request, resultCode, intent);
    }

    private void requestCameraPermission(final MainActivity.PermissionRequest request) {
        // The snackbar is kept in mSnackBar so onExitScreen can dismiss it, because an indefinite
        // snackbar would otherwise stay on screen.
        mSnackBar = Snackbar.make(mView, "Scanning barcodes or taking photos requires the camera permission as well as permission to access external storage.",
                Snackbar.LENGTH_INDEFINITE);
        mSnackBar.setAction(ACTION_ALLOW, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request type is passed along so the result comes back to onPermissionResult
                // as CAM_HISTORY_PHOTO.
                mMainActivity.requestCameraPermission(request);
            }
        });
        mSnackBar.show();
    }


    @Override
    public void onPermissionResult(MainActivity.PermissionRequest request, boolean success) {
        // The picture is taken once the camera permission is granted.
        if (request == MainActivity.PermissionRequest.CAM_HISTORY_PHOTO && success) {
            mMainActivity.takePicture(MainActivity.ActivityRequest.PICTURE_HISTORY);
        }
        // Every permission result, handled here or not, is passed to the base class.
        super.onPermissionResult(request, success);
    }


    /**
     * Called when the selection changes; delete and upload appear only while at least one selected
     * measurement is not uploaded.
     */
    public void onItemSelected() {
        showMenuForSelectedMeasurements(mAdapter.anySelectedIsNotUploaded());
    }

    /**
     * Restores the plain list menu once nothing is selected.
     */
    public void onAllItemsDeselected() {
        showMenuForList();
    }
}
