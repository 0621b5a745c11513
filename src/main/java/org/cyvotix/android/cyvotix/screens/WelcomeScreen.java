/*
 * On entering, the screen greets the logged-in user and shows a loading indicator while three
 * asynchronous jobs run: the avatar image load, the projects download and the protocols download.
 * The avatar and projects callbacks each set their own flag, whether they succeed or fail, and
 * then call ready(). ready() hides the indicator only once both flags are set. The protocols
 * download never touches the flags, so it does not hold up the indicator. Both flags are cleared
 * on every entry, so each visit waits for fresh results.
 */
package org.cyvotix.android.cyvotix.screens;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.User;
import org.cyvotix.android.cyvotix.screens.ui.CircularImageView;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.ProjectsResponse;
import org.cyvotix.android.cyvotix.web.response.ProtocolsResponse;

public class WelcomeScreen extends BaseScreen {
    private Button mBtGetStarted;
    private TextView mTextView;
    private ImageView mImageView;
    /**
     * AtomicBoolean flags shared by the callbacks. Whichever of the two jobs finishes second finds
     * both set in ready() and hides the loading indicator.
     */
    private AtomicBoolean mProfileThumbLoaded = new AtomicBoolean(false);
    private AtomicBoolean mProjectsLoaded = new AtomicBoolean(false);

    public WelcomeScreen(App app, MainActivity activity) {
        super(app, activity, Screen.WELCOME);
        mBtGetStarted = (Button) findViewById(R.id.bt_get_started);
        mTextView = (TextView) findViewById(R.id.tv_welcome);
        mImageView = (CircularImageView) findViewById(R.id.iv_profile);

        // The listener is attached once in the constructor, not on each entry. Tapping the button
        // navigates to the projects screen whether or not loading has finished.
        mBtGetStarted.setOnClickListener(v -> activity.navigateTo(Screen.PROJECTS));
    }

    @Override public void onEnterScreen() {
        super.onEnterScreen();
        // Without this reset, a second visit would see both flags still true from the last visit,
        // and the first callback to arrive would hide the indicator too early.
        mProfileThumbLoaded.set(false);
        mProjectsLoaded.set(false);
        showLoading("Loading Profile and Projects");
        // The user and their avatar are dereferenced without checks, so this screen expects a
        // logged-in user with an avatar.
        User user = mApplication.getLoggedInUser();
        mTextView.setText(String.format("Welcome %s, we are happy to see you back.", user.getName()));
        L.log("%s: image url", user.getAvatar().getMedium());
        // fit() and centerCrop() scale the image to the ImageView's bounds, cropping it so that it
        // fills them.
        mApplication.getPicasso(user.getAvatar().getMedium())
            .fit()
            .centerCrop()
            .into(mImageView, new Callback() {

                @Override public void onSuccess() {
                    mProfileThumbLoaded.set(true);
                    ready();
                }

                // A failed image load still counts as done, so the indicator is not left showing
                // when the avatar cannot be fetched.
                @Override public void onError(Exception e) {
                    mProfileThumbLoaded.set(true);
                    ready();
                }
            });

        mApplication.downloadProjects(new WebRequest.IWebRequestCallback() {

            @Override public void onSuccess(String jsonString, int statusCode) {
                // The flag is set before parsing so that the early return for an empty parse below
                // still releases the indicator.
                mProjectsLoaded.set(true);
                ProjectsResponse projects = App.GSON.fromJson(jsonString, ProjectsResponse.class);

                // this can happen when JSON response is not in the expected format from the server
                // or if we parse the json incorrectly
                if (projects == null || projects.getProjects() == null) {
                    L.log("parsing json resulted in no projects");
                    ready();
                    return;
                }

                mApplication.updateProjects(projects.getProjects());
                L.log("%d: projects downloaded", projects.getProjects()
                    .size());
                // Thumbnail prefetching and measurement-header loading are started here but not
                // waited for; their callback only logs, and ready() is called right after.
                mApplication.prefetchProjectThumbs();
                mApplication.loadMeasurementHeaders(headers ->
                        L.log("WelcomeScreen: Measurement headers loaded in background."));
                ready();
            }

            @Override public void onError(int status, String error) {
                mProjectsLoaded.set(true);
                ready();
            }
        });

        // A protocols result is stored only when the status is "success" and the list is present;
        // neither this callback nor its error case changes the loading flags.
        mApplication.downloadProtocols(new WebRequest.IWebRequestCallback() {
            @Override public void onSuccess(String jsonString, int statusCode) {
                ProtocolsResponse protocols = App.GSON.fromJson(jsonString, ProtocolsResponse.class);

                if (protocols.getStatus()
                    .equals("success")) {
                    if (protocols.getProtocols() == null) {
                        return;
                    }

                    mApplication.updateProtocols(protocols.getProtocols());

                    L.log("%d: number of protocols parsed", protocols.getProtocols()
                        .size());
                }
            }

            @Override public void onError(int status, String error) {

            }
        });
    }

    // hides the loading indicator once both the profile image and the projects are done
    private void ready() {
        // Example: the image finishes first and ready() sees projects false, so it does nothing;
        // when projects finish, both flags are true and the indicator hides.
        if (mProjectsLoaded.get() && mProfileThumbLoaded.get()) {
            hideLoading();
        }
    }

}
