/*
 * Shows the logged-in user's profile from the App's cached user. A swipe to refresh or the Retry
 * snackbar action downloads a fresh copy. The download callback parses a LoginResponse. On
 * success, it copies the current auth token onto the new user, persists that user, makes it
 * current, reloads the activity header and repaints. Request errors and unparseable replies raise
 * a Retry snackbar. The screen's root view is itself the SwipeRefreshLayout, and its spinner is
 * switched off when any response arrives.
 */
package org.cyvotix.android.cyvotix.screens;

import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.User;
import org.cyvotix.android.cyvotix.screens.ui.CircularImageView;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.LoginResponse;

public class ProfileScreen extends BaseScreen {

    private static final String ACTION_RETRY = "Retry";

    private CircularImageView mImageView;
    private final TextView mTvName;
    private final TextView mTvInstitute;
    private final TextView mTvEmail;
    private final TextView mTvProjects;
    private final TextView mTvContributions;
    private final TextView mTvBadges;

    private SwipeRefreshLayout mRefreshLayout;

    private final WebRequest.IWebRequestCallback mWebRequestCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String msg, int status) {
            // The spinner is stopped before parsing, so it is cleared whichever branch follows.
            setRefreshing(false);
            try {
                LoginResponse resp = App.GSON.fromJson(msg, LoginResponse.class);

                String responseStatus = resp.getStatus();
                String error = resp.getError();
                String notice = resp.getNotice();

                // The error field wins over the status; "failed" uses the notice or a fixed
                // message; only "success" reaches processUserResponse; a null or other status
                // falls through to the last branch.
                if (error != null) {
                    L.log("%s: error is set on login response", error);
                    displayError(error);

                } else if (responseStatus != null && responseStatus.equals("failed")) {
                    if (notice != null) {
                        L.log("%s: status is set to 'failed', notice", notice);
                        displayError(notice);

                    } else {
                        L.log("status is set to 'failed', no notice");
                        displayError("There was an error logging in");
                    }
                } else if (responseStatus != null && responseStatus.equals("success")) {
                    processUserResponse(resp);
                } else {
                    displayError("There was an error interpreting the server response for logging in.");
                }
            } catch (JsonSyntaxException e) {
                schnack("Unable to parse server answer.", ACTION_RETRY);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int status, String errorMessage) {
            schnack(String.format("login error: %s", errorMessage), ACTION_RETRY);
            setRefreshing(false);
        }
    };

    /**
     * Posted to the UI thread, so it can be called from the web callbacks.
     */
    private void setRefreshing(final boolean refreshing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    public ProfileScreen(App application, MainActivity mainActivity) {
        super(application, mainActivity, Screen.PROFILE);

        // The cast requires this screen's layout root to be a SwipeRefreshLayout.
        mRefreshLayout = (SwipeRefreshLayout) mView;

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryUser();
            }
        });

        mTvName = (TextView) findViewById(R.id.tv_welcome);
        mTvInstitute = (TextView) findViewById(R.id.tv_institute);
        mTvEmail = (TextView) findViewById(R.id.tv_profile_email);
        mTvProjects = (TextView) findViewById(R.id.tv_profile_projects);
        mTvContributions = (TextView) findViewById(R.id.tv_profile_contributions);
        mTvBadges = (TextView) findViewById(R.id.tv_profile_badges);
        mImageView = (CircularImageView) findViewById(R.id.iv_profile_thumb);
        findViewById(R.id.bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.logout();
            }
        });
    }

    @Override
    public void onEnterScreen() {
        super.onEnterScreen();
       // Repaints from the cached user only, without any network request.
       updateUi();
    }

    private void updateUi() {
        User user = mApplication.getLoggedInUser();

        L.log("updateUi: " + (user != null ? user.getName() : null));

        // When no user is logged in, the fields keep whatever they showed before.
        if(mApplication.isLoggedIn() && user != null) {
            mTvName.setText(user.getName());
            mTvInstitute.setText(user.getInstitute());
            mTvEmail.setText(user.getEmail());
            // Appending an empty string keeps setText on its CharSequence overload, not the int
            // overload that treats its argument as a resource id.
            mTvProjects.setText(user.getProjects() + "");
            mTvContributions.setText(user.getContributions() + "");

            // A null badge array is shown as 0.
            if(user.getBadges() != null) {
                mTvBadges.setText(user.getBadges().length + "");
            } else {
                mTvBadges.setText("0");
            }

            // The avatar loads only when one is present, and the launcher icon serves as both
            // placeholder and error image.
            if(user.getAvatar() != null) {
                mApplication.getPicasso(user.getAvatar().getThumb())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(mImageView);
            }
        }
    }

    private void displayError(String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onSnackActionPressed(String action) {
        // Only the Retry action triggers a new download.
        if (ACTION_RETRY.equals(action)) {
            queryUser();
        }
    }

    private void queryUser() {
        mApplication.downloadUser(mWebRequestCallback);
    }

    private void processUserResponse(final LoginResponse resp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The token is read from the current user because the downloaded user replaces it;
                // if that token is null, nothing is persisted or repainted.
                String authToken = mApplication.getLoggedInUser().getAuthToken();

                User user =  resp.getUser();

                if(authToken == null) {
                    return;
                }

                user.setAuthToken(authToken);

                try {
                    // The user is persisted before it becomes current, so if persistUser throws,
                    // the in-memory user and header stay unchanged while updateUi repaints the old
                    // user.
                    mApplication.getDataStore().persistUser(user);
                    mApplication.setUser(user);

                    //update profile header
                    mMainActivity.loadProfileHeader();
                } catch (IOException e) {
                    toast("There was an error persisting user information to the storage.");
                    L.log("unable to persistUser user");
                    e.printStackTrace();
                }
                updateUi();
            }
        });
    }

}
