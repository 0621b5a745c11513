/*
 * Handles the one-time-code step of login. configure() must run first because it supplies the
 * challenge id that both verify and resend send. verify() accepts a 7-character code, disables the
 * inputs and posts the code through the login registry. Each callback moves to the UI thread,
 * re-enables the controls, and either hands the LoginResponse to LoginScreen.completeLogin or
 * shows the server notice as an error on the code field. A CountDownTimer gates the resend button,
 * and setEnabled never turns it back on while a countdown is running.
 */
package org.cyvotix.android.cyvotix.screens;

import android.os.CountDownTimer;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonSyntaxException;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.response.LoginResponse;
import org.cyvotix.android.cyvotix.web.response.OtpChallengeResponse;

public class OtpVerificationScreen extends BaseScreen {

    private final EditText otpCode;
    private final TextView instructions;
    private final Button verifyButton;
    private final Button resendButton;
    private final Button backButton;

    private String challengeId;
    /**
     * Cooldown in seconds, set to 60 whenever the server gives zero or a negative value.
     */
    private int resendAfter = 60;
    /**
     * Non-null exactly while a countdown is running; setEnabled reads it to keep resend disabled.
     */
    private CountDownTimer resendTimer;

    public OtpVerificationScreen(App application, MainActivity mainActivity) {
        super(application, mainActivity, Screen.OTP_VERIFICATION);

        otpCode = mView.findViewById(R.id.otp_code);
        instructions = mView.findViewById(R.id.otp_instructions);
        verifyButton = mView.findViewById(R.id.bt_verify_otp);
        resendButton = mView.findViewById(R.id.bt_resend_otp);
        backButton = mView.findViewById(R.id.bt_back_to_login);

        verifyButton.setOnClickListener(v -> verify());
        resendButton.setOnClickListener(v -> resend());
        backButton.setOnClickListener(v -> mMainActivity.navigateTo(Screen.LOGIN));
        otpCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verify();
                return true;
            }
            return false;
        });
    }

    public void configure(OtpChallengeResponse response) {
        challengeId = response.getChallengeId();
        // For example, a resendAfter of 0 becomes 60, and 30 stays 30.
        resendAfter = response.getResendAfter() > 0 ? response.getResendAfter() : 60;
        instructions.setText(mMainActivity.getString(R.string.otp_instructions_email, response.getEmail()));
        otpCode.setText("");
        startResendCountdown(resendAfter);
    }

    @Override
    public void onEnterScreen() {
        hideLoading();
        otpCode.requestFocus();
    }

    /**
     * Re-enables the controls, so a screen left during a request is not still locked on return.
     */
    @Override
    public void onExitScreen() {
        setEnabled(true);
    }

    private void verify() {
        String code = otpCode.getText().toString().trim();
        // Only the trimmed length is checked; the characters themselves are not checked.
        if (code.length() != 7) {
            otpCode.setError(mMainActivity.getString(R.string.otp_invalid_length));
            return;
        }

        setEnabled(false);
        showLoading(mMainActivity.getString(R.string.otp_verifying));
        // Callbacks go through runOnUiThread before they touch any views.
        mApplication.getLoginRegistry().verifyOtp(challengeId, code, new WebRequest.IWebRequestCallback() {
            @Override
            public void onSuccess(String body, int status) {
                runOnUiThread(() -> handleVerification(body, status));
            }

            @Override
            public void onError(int status, String errorMessage) {
                runOnUiThread(() -> showRequestError(errorMessage));
            }
        });
    }

    private void handleVerification(String body, int status) {
        hideLoading();
        setEnabled(true);
        try {
            LoginResponse response = App.GSON.fromJson(body, LoginResponse.class);
            // an empty body parses to null
            if (response == null) {
                throw new JsonSyntaxException("empty response");
            }
            // Completing login needs both HTTP 200 and status "success"; any other parsed reply
            // shows its notice.
            if (status == HttpURLConnection.HTTP_OK && "success".equals(response.getStatus())) {
                // The cast relies on getScreen returning the LoginScreen instance for
                // Screen.LOGIN.
                LoginScreen loginScreen = (LoginScreen) mMainActivity.getScreen(Screen.LOGIN);
                loginScreen.completeLogin(response);
                return;
            }
            showNotice(response.getNotice());
        } catch (JsonSyntaxException e) {
            showNotice(mMainActivity.getString(R.string.otp_invalid_response));
        }
    }

    private void resend() {
        setEnabled(false);
        showLoading(mMainActivity.getString(R.string.otp_resending));
        mApplication.getLoginRegistry().resendOtp(challengeId, new WebRequest.IWebRequestCallback() {
            @Override
            public void onSuccess(String body, int status) {
                runOnUiThread(() -> handleResend(body, status));
            }

            @Override
            public void onError(int status, String errorMessage) {
                runOnUiThread(() -> showRequestError(errorMessage));
            }
        });
    }

    private void handleResend(String body, int status) {
        hideLoading();
        setEnabled(true);
        try {
            OtpChallengeResponse response = App.GSON.fromJson(body, OtpChallengeResponse.class);
            if (response == null) {
                throw new JsonSyntaxException("empty response");
            }
            // A successful resend clears the code and restarts the countdown, using 60 s when the
            // server gives no positive value.
            if (status == HttpURLConnection.HTTP_OK && "otp_resent".equals(response.getStatus())) {
                otpCode.setText("");
                startResendCountdown(response.getResendAfter() > 0 ? response.getResendAfter() : 60);
                schnack(mMainActivity.getString(R.string.otp_resent), "", Snackbar.LENGTH_LONG);
                return;
            }
            // On a refusal, a positive retryAfter restarts the countdown so resend stays disabled;
            // for example, 15 shows "(15s)" and counts down.
            if (response.getRetryAfter() > 0) {
                startResendCountdown(response.getRetryAfter());
            }
            showNotice(response.getNotice());
        } catch (JsonSyntaxException e) {
            showNotice(mMainActivity.getString(R.string.otp_invalid_response));
        }
    }

    private void showRequestError(String errorMessage) {
        hideLoading();
        setEnabled(true);
        showNotice(errorMessage == null ? mMainActivity.getString(R.string.otp_network_error) : errorMessage);
    }

    private void showNotice(String notice) {
        // A null notice falls back to the generic failure text.
        otpCode.setError(notice == null ? mMainActivity.getString(R.string.otp_verify_failed) : notice);
    }

    private void setEnabled(boolean enabled) {
        verifyButton.setEnabled(enabled);
        otpCode.setEnabled(enabled);
        backButton.setEnabled(enabled);
        // Passing false leaves the resend button untouched; passing true re-enables it only when
        // no countdown is running.
        if (enabled && resendTimer == null) {
            resendButton.setEnabled(true);
        }
    }

    private void startResendCountdown(int seconds) {
        // Cancelling the old timer leaves only one timer updating the button; a cancelled
        // CountDownTimer does not call onFinish.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        resendButton.setEnabled(false);
        resendTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds with a floor of 1; for example, 59001 ms gives
                // (59001+999)/1000 = 60, and 400 ms gives 1.
                long remaining = Math.max(1, (millisUntilFinished + 999) / 1000);
                resendButton.setText(String.format(Locale.US, "%s (%ds)", mMainActivity.getString(R.string.otp_resend), remaining));
            }

            @Override
            public void onFinish() {
                // Clearing the field lets setEnabled re-enable resend after this point.
                resendTimer = null;
                resendButton.setText(R.string.otp_resend);
                resendButton.setEnabled(true);
            }
        }.start();
    }
}
