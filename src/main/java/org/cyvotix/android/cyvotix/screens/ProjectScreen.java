/*
 * Shows one project's details and lets the user join it, leave it or start a measurement with it.
 * setProject must run before the screen is entered, because onEnterScreen and every button handler
 * read mProject. setProject also works out which action buttons show, by comparing the project
 * with the logged-in user's project list and with its creator. onEnterScreen fills in the title,
 * the overview and instructions texts, the images and the read-more links. Join and leave requests
 * go through the application, and their callbacks read a JSON status; on success they post a toast
 * and a return to the projects list onto the UI thread.
 */
package org.cyvotix.android.cyvotix.screens;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.User;
import org.cyvotix.android.cyvotix.screens.ui.CircularImageView;
import org.cyvotix.android.cyvotix.web.WebRequest;

public class ProjectScreen extends BaseScreen {

    /**
     * These labels also work as keys: the string passed with a snack comes back in
     * onSnackActionPressed, which compares it against them to choose the response.
     */
    private static final String ACTION_CHOOSE = "Choose";
    private static final String ACTION_RELOAD = "Reload";

    private final CircularImageView mProfileThumb;
    private final ImageView mProjectImage;
    private final TextView mProjectTitle;
    private final WebView mWebView;
    private final View mOverviewSection;
    private final View mInstructionsSection;
    private final TextView mProjectOverview;
    private final TextView mProjectInstructions;
    private final Button mBtProjectJoin;
    private final Button mBtProjectLeave;
    private final Button mBtReadMoreOverView;
    private final Button mBtReadMoreInstructions;
    private final LinearLayout mLayoutReadMoreOverview;
    private final LinearLayout mLayoutReadMoreInstructions;

    private final Button mBtTakeMeasurement;

    /**
     * When true, the measurement button stays disabled even for a joined project; every setProject
     * call overwrites it.
     */
    private boolean mDisableMeasurements;
    private Project mProject;

    /**
     * Both read-more buttons share this listener; any view other than the instructions button
     * expands the overview.
     */
    private final View.OnClickListener mOnReadMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtReadMoreInstructions) {
                showMoreInstructions();
            } else {
                showMoreOverview();
            }
        }
    };

    private final View.OnClickListener mOnBtMeasurementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            L.log("Taking Measurement");
            // A measurement needs a selected device; without one, a snack offers ACTION_CHOOSE,
            // and onSnackActionPressed turns that into showBtSelect.
            if (mApplication.getMultispeqDevice() == null) {
                schnack("Please select MultispeQ Device for measurement",
                        ACTION_CHOOSE);
            } else {
                // The project is handed to the activity before navigating, so the measurement
                // screen has it when entered.
                mMainActivity.setProjectForMeasurement(mProject);
                mMainActivity.navigateTo(Screen.MEASUREMENT);
            }
        }
    };

    public ProjectScreen(App application, MainActivity mainActivity) {
        super(application, mainActivity, Screen.PROJECT);

        mProfileThumb = (CircularImageView) findViewById(R.id.iv_project_profile);
        mProjectImage = (ImageView) findViewById(R.id.iv_project_bg);
        mProjectTitle = (TextView) findViewById(R.id.tv_project_title);
        mWebView = (WebView) findViewById(R.id.web_view_description);
        mOverviewSection = findViewById(R.id.overview);
        mInstructionsSection = findViewById(R.id.instructions);
        // Both sections use the same child ids (tv_content, bt_read_more, layout_read_more,
        // tv_title), so each child is looked up inside its own section; a lookup on the whole
        // screen would find only one of the pair.
        mProjectOverview = (TextView) mOverviewSection.findViewById(R.id.tv_content);
        mProjectInstructions = (TextView) mInstructionsSection.findViewById(R.id.tv_content);

        mBtReadMoreOverView = (Button) findViewById(R.id.overview).findViewById(R.id.bt_read_more);
        mBtReadMoreInstructions = (Button) findViewById(R.id.instructions).findViewById(R.id.bt_read_more);
        mBtTakeMeasurement = (Button) findViewById(R.id.bt_take_measurement);
        mBtTakeMeasurement.setOnClickListener(mOnBtMeasurementClickListener);

        mBtProjectJoin = (Button) findViewById(R.id.bt_project_join);
        mBtProjectJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join uses whatever project is set at click time, and mJoinProjectCallback
                // handles the reply.
                mApplication.joinProject(mJoinProjectCallback, mProject.getId());
            }
        });
        mBtProjectLeave = (Button) findViewById(R.id.bt_project_leave);
        mBtProjectLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving needs confirmation; only the dialog's positive button sends the request.
                getLeaveConfirmationDialog().show();
            }
        });

        mLayoutReadMoreOverview = (LinearLayout) findViewById(R.id.overview).findViewById(R.id.layout_read_more);
        mLayoutReadMoreInstructions = (LinearLayout) findViewById(R.id.instructions).findViewById(R.id.layout_read_more);

        mBtReadMoreOverView.setOnClickListener(mOnReadMoreClickListener);
        mBtReadMoreInstructions.setOnClickListener(mOnReadMoreClickListener);

        ((TextView) findViewById(R.id.overview).findViewById(R.id.tv_title)).setText("Overview");
        ((TextView) findViewById(R.id.instructions).findViewById(R.id.tv_title)).setText("Instructions");
    }

    public void setProject(Project project) {
        setProject(project, false);
    }

    /**
     * Button states are recomputed here rather than in onEnterScreen, so they match the new
     * project as soon as it is set.
     */
    public void setProject(Project project, boolean disableMeasurements) {
        mDisableMeasurements = disableMeasurements;
        mProject = project;
        mApplication.markProjectFavorite(mProject);
        updateActionButtons();
    }

    /**
     * Each flag starts false and is set in order, so an exception (for example, no logged-in user
     * or no creator) keeps the flags already set and leaves the rest false. For an open project
     * whose creator lookup throws, isOpenProject is true while isCreator and joined stay false, so
     * join shows and is enabled, and measurement is off.
     */
    private void updateActionButtons() {
        boolean isOpenProject = false;
        boolean isCreator = false;
        boolean joined = false;
        try {
            isOpenProject = mProject.isOpen();
            long userId = mApplication.getLoggedInUser().getId();
            long creatorUserId = mProject.getCreator().getId();
            isCreator = creatorUserId == userId;
            int projectId = mProject.getId();
            // the project counts as joined if it is among the user's projects
            for (Project p : mApplication.getProjects()) {
                if (projectId == p.getId()) {
                    joined = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Membership decides whether join or leave is visible, and whether measurement is possible
        // at all.
        if (joined) {
            mBtProjectJoin.setVisibility(View.GONE);
            mBtProjectLeave.setVisibility(View.VISIBLE);
            mBtTakeMeasurement.setEnabled(true);
        } else {
            mBtProjectJoin.setVisibility(View.VISIBLE);
            mBtProjectLeave.setVisibility(View.GONE);
            mBtTakeMeasurement.setEnabled(false);
        }
        // Join is enabled only for open projects, so an unjoined closed project shows a join
        // button that cannot be pressed.
        if (isOpenProject) {
            mBtProjectJoin.setEnabled(true);
        } else {
            mBtProjectJoin.setEnabled(false);
        }
        // The creator cannot leave: for a creator who has joined, leave is visible but disabled.
        if (isCreator) {
            mBtProjectLeave.setEnabled(false);
        } else {
            mBtProjectLeave.setEnabled(true);
        }
        // This check runs last so that it overrides the enable set from membership above.
        if(mDisableMeasurements) {
            mBtTakeMeasurement.setEnabled(false);
        }
    }

    private long mLastSnack = System.currentTimeMillis();

    /**
     * A reply counts as success only if its JSON has status "success". Any other status does
     * nothing, and a missing status or unparsable text throws inside the try and is only printed.
     * The toast and the navigation run through runOnUiThread. onError only logs.
     */
    private final WebRequest.IWebRequestCallback mJoinProjectCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String result, int responseCode) {
            L.log("JoinProject: " + result);
            JsonParser jsonParser = new JsonParser();

            try {
                JsonObject jo = jsonParser.parse(result).getAsJsonObject();
                if (jo.get("status").getAsString().equals("success")) {
                    L.log("success joining project");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mMainActivity, "Successfully joined project", Toast.LENGTH_SHORT).show();
                            mMainActivity.navigateTo(Screen.PROJECTS);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(int responseCode, String responseMessage) {
            L.log("error joining project");
        }
    };


    /**
     * Same shape as the join callback: on success it toasts and returns to the projects list;
     * other replies and errors are only logged or printed.
     */
    private final WebRequest.IWebRequestCallback mLeaveProjectCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String result, int responseCode) {
            L.log("LeaveProject: " + result);
            JsonParser jsonParser = new JsonParser();

            try {
                JsonObject jo = jsonParser.parse(result).getAsJsonObject();
                if (jo.get("status").getAsString().equals("success")) {
                    L.log("success leaving project");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mMainActivity, "Successfully left project", Toast.LENGTH_SHORT).show();
                            mMainActivity.navigateTo(Screen.PROJECTS);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int responseCode, String responseMessage) {
            L.log("error leaving project");
        }
    };

    @Override
    public void onEnterScreen() {
        super.onEnterScreen();
        mProjectTitle.setText(mProject.getName());

        // The defaults are empty so that a null or whitespace-only text leaves its string empty,
        // which hides that section below.
        String overview = "";
        String instructions = "";
        if (mProject.getDescription() != null && !mProject.getDescription().trim().isEmpty())
            overview = mProject.getDescription().replaceAll("\\r\\n", "<br>").replaceAll("\\n", "<br>");
        if (mProject.getDirectionsToColab() != null && !mProject.getDirectionsToColab().trim().isEmpty())
            instructions = mProject.getDirectionsToColab().replaceAll("\\r\\n", "<br>").replaceAll("\\n", "<br>");

        mOverviewSection.setVisibility(overview.isEmpty() ? View.GONE : View.VISIBLE);
        mInstructionsSection.setVisibility(instructions.isEmpty() ? View.GONE : View.VISIBLE);

        // Html.fromHtml turns the inserted <br> tags into line breaks; any other markup in the
        // project text is rendered as HTML too.
        mProjectOverview.setText(Html.fromHtml(overview));
        mProjectInstructions.setText(Html.fromHtml(instructions));

        L.log("description: %s", overview);
        L.log("instructions: %s", instructions);

        // getLineCount reflects the layout from the last pass, so the read-more links are decided
        // once the new text is laid out.
        mProjectOverview.post(() -> {
            // The link shows when the text lays out to more lines than its limit; for example, 8
            // lines against a limit of 5 shows it, and 5 or fewer hides it.
            if (mProjectOverview.getLineCount() > mProjectOverview.getMaxLines()) {
                mLayoutReadMoreOverview.setVisibility(View.VISIBLE);
            } else {
                mLayoutReadMoreOverview.setVisibility(View.GONE);
            }
            if (mProjectInstructions.getLineCount() > mProjectInstructions.getMaxLines()) {
                mLayoutReadMoreInstructions.setVisibility(View.VISIBLE);
            } else {
                mLayoutReadMoreInstructions.setVisibility(View.GONE);
            }
        });

        Project.ProjectImage projectImage = mProject.getProjectImage();
        // Without a large image URL the bundled image is shown; otherwise Picasso loads the URL,
        // using the same bundled image as both placeholder and error image.
        if (projectImage == null ||
                projectImage.getLarge() == null ||
                projectImage.getLarge().isEmpty()) {
            mProjectImage.setImageResource(R.mipmap.example_project);
        } else {
            mApplication.getPicasso(projectImage.getLarge())
                    .placeholder(R.mipmap.example_project)
                    .error(R.mipmap.example_project)
                    .into(mProjectImage);
        }

        // The placeholder is set first so that a previous project's avatar does not stay when this
        // creator has no avatar, no thumb URL or an empty thumb URL.
        mProfileThumb.setImageResource(R.drawable.photoq_avatar_placeholder);
        final User creator = mProject.getCreator();
        if (creator != null) {
            final User.Avatar avatar = creator.getAvatar();
            if (avatar != null) {
                final String avatarThumbUrl = avatar.getThumb();
                if (avatarThumbUrl != null && !avatarThumbUrl.isEmpty()) {
                    mApplication.getPicasso(avatarThumbUrl)
                            .placeholder(R.drawable.photoq_avatar_placeholder)
                            .error(R.drawable.photoq_avatar_placeholder)
                            .into(mProfileThumb);
                }
            }
        }
    }

    @Override
    public void onExitScreen() {
        // Restoring the five-line limit undoes any read-more expansion, so the next entry starts
        // collapsed and the line check in onEnterScreen compares against 5.
        mProjectOverview.setMaxLines(5);
        mProjectInstructions.setMaxLines(5);
        super.onExitScreen();
    }

    private void showMoreInstructions(){
        // The link is hidden first because the text is about to show in full, and the link has no
        // way to collapse it again.
        mLayoutReadMoreInstructions.setVisibility(View.GONE);
        // With only one value given, ObjectAnimator animates maxLines from the view's current
        // value up to the full line count over 200 ms, which unrolls the text.
        ObjectAnimator
                .ofInt(mProjectInstructions, "maxLines", mProjectInstructions.getLineCount())
                .setDuration(200)
                .start();
    }

    private void showMoreOverview(){
        mLayoutReadMoreOverview.setVisibility(View.GONE);
        ObjectAnimator
                .ofInt(mProjectOverview, "maxLines", mProjectOverview.getLineCount())
                .setDuration(200)
                .start();
    }

    @Override
    public void onFabPressed() {
        super.onFabPressed();

    }

    @Override
    public void onSnackActionPressed(String action) {
        // ACTION_CHOOSE opens device selection; ACTION_RELOAD goes back to the projects list.
        if (ACTION_CHOOSE.equals(action)) {
            mMainActivity.showBtSelect();
        } else if (ACTION_RELOAD.equals(action)) {
            mMainActivity.navigateTo(Screen.PROJECTS);
        }
    }

    /**
     * A new dialog is built on every call. Cancel only dismisses it, while Leave sends
     * leaveProject with the current project's id and mLeaveProjectCallback handles the reply.
     */
    public Dialog getLeaveConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.AlertDialogStyle);
        builder.setTitle("Leave this project?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApplication.leaveProject(mLeaveProjectCallback, mProject.getId());
                    }
                });
        return builder.create();
    }
}
