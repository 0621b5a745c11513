/*
 * Signs a user in with email and password and routes the server's answer to an OTP step, an error
 * message or completion. login validates the fields, disables the form and calls
 * App.webEngineLogin with mLoginCallback. The callback first checks for an OTP challenge and hands
 * it to OtpVerificationScreen. Otherwise it reads a LoginResponse and either shows its error or
 * notice on the password field or, on status "success", calls completeLogin. completeLogin stores
 * and sets the user, refreshes the profile header and navigates to the welcome screen, with view
 * changes posted through runOnUiThread.
 */
package org.cyvotix.android.cyvotix.screens;

import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.LoginResponse;
import org.cyvotix.android.cyvotix.web.response.OtpChallengeResponse;

public class LoginScreen extends BaseScreen {
    private static final String ACTION_RETRY = "Retry";
    private final EditText mEtUser;
    private final EditText mEtPass;
    private final CheckBox mChkShowPass;
    private final Button mBtRegister;
    private final Button mBtLogin;
    /**
     * One shared instance is restored each time the "show password" box is unchecked.
     */
    private final TransformationMethod mPasswordTransformation = new PasswordTransformationMethod();

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box removes the transformation so the password shows as plain text;
            // unchecking restores the masking.
            TransformationMethod transformation = isChecked ? null : LoginScreen.this.mPasswordTransformation;
            mEtPass.setTransformationMethod(transformation);
        }
    };

    /**
     * One listener serves both buttons and tells them apart by which view was clicked.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mBtLogin)) {
                login();
            } else if (v.equals(mBtRegister)) {
                mApplication.registerUser();
            }
        }
    };

    private final WebRequest.IWebRequestCallback mLoginCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(final String response, final int responseCode) {
            // Re-enables the form first, so every path below, including the early returns, leaves
            // it usable again.
            enableUi(true);
            try {
                L.log("login response");

                // The body is first parsed as an OTP challenge. It goes to the OTP screen only for
                // HTTP 202 with status "otp_required" and a non-null challenge id.
                final OtpChallengeResponse otpChallengeResponse = App.GSON.fromJson(response, OtpChallengeResponse.class);
                if (responseCode == HttpURLConnection.HTTP_ACCEPTED
                        && "otp_required".equals(otpChallengeResponse.getStatus())
                        && otpChallengeResponse.getChallengeId() != null) {
                    runOnUiThread(() -> {
                        final OtpVerificationScreen otpVerificationScreen =
                                (OtpVerificationScreen) mMainActivity.getScreen(Screen.OTP_VERIFICATION);
                        // The challenge is set on the OTP screen before navigating, so that screen
                        // has it when it is entered.
                        otpVerificationScreen.configure(otpChallengeResponse);
                        hideLoading();
                        enableUi(true);
                        mMainActivity.navigateTo(Screen.OTP_VERIFICATION);
                    });
                    return;
                }

                // HTTP 500 is treated as bad credentials without parsing the body; the snackbar
                // gets an empty action label.
                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // bad username + password combination, but we don't have anything to parse.
                    schnack("Unable to log in. Username or Password invalid.", "", Snackbar.LENGTH_LONG);
                    hideLoading();
                    return;
                }

                final LoginResponse loginResponse = App.GSON.fromJson(response, LoginResponse.class);
                String status = loginResponse.getStatus();
                String error = loginResponse.getError();
                String notice = loginResponse.getNotice();

                // An error field takes priority over the status. The status "failed" shows the
                // notice, or a generic message when there is none. Only "success" completes the
                // login, and any other or missing status shows an interpretation error.
                if (error != null) {
                    L.log("%s: error is set on login response", error);
                    displayError(error);
                    hideLoading();
                    return;
                }

                if (status != null && status.equals("failed")) {
                    if (notice != null) {
                        L.log("%s: status is set to 'failed', notice", notice);
                        displayError(notice);
                    } else {
                        L.log("status is set to 'failed', no notice");
                        displayError("There was an error logging in");
                    }
                    hideLoading();
                    return;
                }

                if (status != null && status.equals("success")) {
                    completeLogin(loginResponse);
                } else {
                    enableUi(true);
                    hideLoading();
                    displayError("There was an error interpreting the server response for logging in.");
                }
            } catch (JsonSyntaxException e) {
                schnack("Unable to parse server answer.", ACTION_RETRY, Snackbar.LENGTH_LONG);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final int errorId, final String error) {
            enableUi(true);
            hideLoading();
            // A transport error restores the form and offers Retry with the error text.
            schnack(String.format("login error: %s", error), ACTION_RETRY, Snackbar.LENGTH_LONG);
        }
    };

    public LoginScreen(final App application, final MainActivity activity) {
        super(application, activity, Screen.LOGIN);
        mBtLogin = mView.findViewById(R.id.bt_login);
        mBtRegister = mView.findViewById(R.id.bt_register);

        mBtLogin.setOnClickListener(mOnClickListener);
        mBtRegister.setOnClickListener(mOnClickListener);

        mEtUser = mView.findViewById(R.id.user);
        mEtPass = mView.findViewById(R.id.pass);
        mChkShowPass = mView.findViewById(R.id.chk_password);
        mChkShowPass.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public void onEnterScreen() {
        hideLoading();
    }

    @Override
    public void onExitScreen() {
    }

    @Override
    public void onSnackActionPressed(String action) {
        if (ACTION_RETRY.equals(action)) {
            // login() checks the fields again before resending, so a retry after the user edits
            // the fields sends the new values.
            login();
        }
    }

    /**
     * Enables the text inputs, the checkbox and the buttons.  Disables them otherwise.
     * @param enabled Enabled or disabled
     */
    private void enableUi(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtRegister.setEnabled(enabled);
                mBtLogin.setEnabled(enabled);
                mEtPass.setEnabled(enabled);
                mEtUser.setEnabled(enabled);
                mChkShowPass.setEnabled(enabled);
            }
        });
    }

    /**
     * The email must fully match Patterns.EMAIL_ADDRESS and the password must be non-empty. Each
     * failure sets an error on its own field and returns before any request is sent.
     */
    private void login() {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher m = pattern.matcher(mEtUser.getText());
        boolean emailValid = m.matches();
        if (!emailValid) {
            mEtUser.setError("Please enter a valid email address.");
            return;
        }
        if (mEtPass.getText().toString().equals("")) {
            mEtPass.setError("Please enter your password.");
            return;
        }
        // Disabling the buttons until the callback re-enables them stops a second tap from sending
        // another request while one is pending.
        enableUi(false);
        showLoading("Logging in");
        mApplication.webEngineLogin(mEtUser.getText().toString(), mEtPass.getText().toString(), mLoginCallback);
    }

    private void displayError(final String error) {
        // Every server-side message is shown as the password field's error, whichever field caused
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEtPass.setError(error);
            }
        });
    }

    /**
     * Complete the login procedure.  Persist and set the user, then navigate
     * to the welcome screen.
     * @param response Response containing information from the login call.
     */
    public void completeLogin(LoginResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A user without an auth token is neither stored nor set, and the screen stays on
                // the login form.
                if (response.getUser().getAuthToken() == null) {
                    displayError("unable to parse token from server");
                    hideLoading();
                    return;
                }

                // The fields are cleared before the user is stored. If persistUser throws, setUser
                // and navigation are skipped and a toast reports the failure with the fields
                // already empty.
                clear();
                try {
                    mApplication.getDataStore().persistUser(response.getUser());
                    mApplication.setUser(response.getUser());
                    mMainActivity.loadProfileHeader();
                    mMainActivity.navigateTo(Screen.WELCOME);
                } catch (IOException e) {
                    toast("There was an error persisting user information to the storage.");
                    hideLoading();
                    L.log("unable to persistUser user");
                    e.printStackTrace();
                }
            }
        });
    }

    private void clear() {
        // Posted to the UI thread so it works however completeLogin is reached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEtPass.setText("");
                mEtUser.setText("");
            }
        });
    }
}
