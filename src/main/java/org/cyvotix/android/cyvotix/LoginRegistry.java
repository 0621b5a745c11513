/*
 * Drives account login, one-time-code verification and push-token registration against the server,
 * queuing every request on a shared WebEngine. A login first unregisters any registered push token
 * and only then sends the login request, so the login user, password and callback are held in
 * fields until the asynchronous unregister callback runs. Registration state, the token and the
 * credentials sent at registration live in default SharedPreferences, so they survive restarts.
 * Two atomic flags coordinate the callbacks: one marks an unregister as part of logout, the other
 * blocks overlapping registrations.
 */
package org.cyvotix.android.cyvotix;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.web.WebEngine;
import org.cyvotix.android.cyvotix.web.WebRequest;
import org.cyvotix.android.cyvotix.web.url.WebEndpoint;

public class LoginRegistry {

    /**
     * Preference keys for the registered flag, the JSON of the credentials sent at registration,
     * and the push token itself.
     */
    private static final String GCM_IS_REGISTERED = "gcm_is_registered";
    private static final String GCM_ASSOCIATED_CREDENTIALS = "gcm_associated_credentials";
    private static final String GCM_TOKEN = "gcm_token";

    /**
     * Held until loginAfterGcmUnregister runs, which may happen later inside an unregister
     * callback.
     */
    private String mLoginUser = "";
    private String mLoginPass = "";
    private WebRequest.IWebRequestCallback mLoginCallback = null;
    /**
     * True only for a logout-driven unregister; callbacks consume it with getAndSet(false), so it
     * affects one unregister and never blocks a later login.
     */
    private AtomicBoolean mOnlyUnregister = new AtomicBoolean(false);

    /**
     * Success and error both clear the stored token and flag, so a failed server unregister still
     * leaves the device locally unregistered and the pending login still proceeds.
     */
    private final WebRequest.IWebRequestCallback mGcmUnRegisterCallback = new WebRequest.IWebRequestCallback() {

        @Override
        public void onSuccess(String response, int internetCode) {
            L.log("register gcm returned: %s", response);
            saveGcmToken("");
            setGcmRegistered(false);
            if (!mOnlyUnregister.getAndSet(false)) {
                L.log("loginAfterGcmUnregister()");
                loginAfterGcmUnregister();
            }
        }

        @Override
        public void onError(int internetCode, String response) {
            L.log("error unregistering gcm token before login: %s", response);
            saveGcmToken("");
            setGcmRegistered(false);
            if (!mOnlyUnregister.getAndSet(false)) {
                loginAfterGcmUnregister();
            }
        }
    };

    /**
     * Set while a registration request is in flight; cleared by either callback.
     */
    private final AtomicBoolean mRegistering = new AtomicBoolean(false);

    /**
     * Marks registered only when the response JSON has status "success"; any other status or an
     * unparsable body leaves it unregistered, so the next token or registerGcmCredentials call
     * tries again.
     */
    private final WebRequest.IWebRequestCallback mGcmRegisterCallback = new WebRequest.IWebRequestCallback() {
        @Override
        public void onSuccess(String response, int internetCode) {
            mRegistering.set(false);
            L.log("register gcm returned: %s", response);
            try {
                JSONObject object = new JSONObject(response);
                String status = object.optString("status", "");
                if (status.equals("success")) {
                    setGcmRegistered(true);
                } else {
                    setGcmRegistered(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setGcmRegistered(false);
            }
        }

        @Override
        public void onError(int internetCode, String response) {
            mRegistering.set(false);
            L.log("error registering gcm token: %s", response);
            setGcmRegistered(false);
        }
    };

    private final WebEngine mWebEngine;
    private final App mApp;
    private final SharedPreferences mSharedPreferences;

    public LoginRegistry(App app, WebEngine webEngine) {
        mApp = app;
        mWebEngine = webEngine;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The fields are set before branching because both paths end in loginAfterGcmUnregister, which
     * reads them; resetting mOnlyUnregister makes the unregister continue into the login.
     */
    public void login(String username, String password, WebRequest.IWebRequestCallback loginCallback) {
        mLoginUser = username;
        mLoginPass = password;
        mLoginCallback = loginCallback;
        mOnlyUnregister.set(false);
        if (!isGcmRegistered()) {
            loginAfterGcmUnregister();
        } else {
            unregisterFromGcm();
        }
    }

    /**
     * The login outcome is delivered straight to the caller's callback, not handled here.
     */
    private void loginAfterGcmUnregister() {
        WebRequest request = new WebRequest.Builder(
                OtpAuthRequest.loginUrl(mApp.getConfiguration()),
                mApp.getConfiguration())
                .body(OtpAuthRequest.loginBody(mLoginUser, mLoginPass))
                .callback(mLoginCallback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * Verification and resend ignore push-token state and are queued directly.
     */
    public void verifyOtp(String challengeId, String code, WebRequest.IWebRequestCallback callback) {
        WebRequest request = new WebRequest.Builder(
                OtpAuthRequest.verifyUrl(mApp.getConfiguration()),
                mApp.getConfiguration())
                .body(OtpAuthRequest.verifyBody(challengeId, code))
                .callback(callback)
                .build();
        mWebEngine.queue(request);
    }

    public void resendOtp(String challengeId, WebRequest.IWebRequestCallback callback) {
        WebRequest request = new WebRequest.Builder(
                OtpAuthRequest.resendUrl(mApp.getConfiguration()),
                mApp.getConfiguration())
                .body(OtpAuthRequest.resendBody(challengeId))
                .callback(callback)
                .build();
        mWebEngine.queue(request);
    }

    /**
     * Dropping the callback and setting the flag means the unregister finishes without any login
     * request following it.
     */
    public void logout() {
        mLoginCallback = null;
        mOnlyUnregister.set(true);
        unregisterFromGcm();
    }

    public void onGcmTokenReceived(String token) {
        // A token other than the registered one is stored and registered in its place.
        if (isGcmRegistered() && !token.equals(getGcmToken())) {
            setGcmRegistered(false);
        }
        // Example: registered with token A, a new token B clears the flag, so B is saved and
        // registered; receiving A again while registered does nothing.
        if (!isGcmRegistered()) {
            saveGcmToken(token);
            registerGcmCredentials();
        }
    }

    /**
     * Uses the credentials stored at registration time rather than the current user, so the server
     * receives the same values it was given.
     */
    private void unregisterFromGcm() {
        GcmUserCredentials credentials = getGcmAssociatedUserCredentials();
        // Invalid entries on shared preference, just wipe it out and don't unregister.
        if (credentials == null || credentials.getUserName() == null || credentials.getUserToken() == null || credentials.getDeviceId() == null || credentials.getGcmToken() == null) {
            setGcmRegistered(false);
            saveGcmToken("");
            if (!mOnlyUnregister.getAndSet(false)) {
                loginAfterGcmUnregister();
            }
            return;
        }
        String payload = App.GSON.toJson(credentials);
        if (BuildConfig.DEBUG) {
            L.log("payload for unregister: %s", payload);
        }
        WebRequest unregisterRequest = new WebRequest.Builder(
                WebEndpoint.UNREGISTER_GCM, mApp.getConfiguration())
                .callback(mGcmUnRegisterCallback)
                .body(payload)
                .params(new HashMap<>())
                .build();
        mWebEngine.queue(unregisterRequest);
    }

    /**
     * Returns null when nothing is stored; Gson leaves fields null when their keys are absent,
     * which the check in unregisterFromGcm catches.
     */
    private GcmUserCredentials getGcmAssociatedUserCredentials() {
        String jsonCredentials = mSharedPreferences.getString(GCM_ASSOCIATED_CREDENTIALS, "");
        if (jsonCredentials.equals("")) return null;

        return App.GSON.fromJson(jsonCredentials, GcmUserCredentials.class);
    }

    /**
     * commit writes synchronously, so the credentials are on disk before the registration request
     * is queued.
     */
    private void saveGcmAssociatedUserCredentials(GcmUserCredentials credentials) {
        String jsonCredentials = App.GSON.toJson(credentials);
        mSharedPreferences
                .edit()
                .putString(GCM_ASSOCIATED_CREDENTIALS, jsonCredentials)
                .commit();
    }

    public boolean isGcmRegistered() {
        return mSharedPreferences.getBoolean(GCM_IS_REGISTERED, false);
    }

    public void setGcmRegistered(boolean registered) {
        mSharedPreferences.edit().putBoolean(GCM_IS_REGISTERED, registered).commit();
    }

    public String getGcmToken() {
        return mSharedPreferences.getString(GCM_TOKEN, "");
    }

    public void saveGcmToken(String token) {
        mSharedPreferences.edit().putString(GCM_TOKEN, token).commit();
    }

    /**
     * Requires, in order: not already registered, a logged-in user, and no registration already in
     * flight.
     */
    public void registerGcmCredentials() {
        if (isGcmRegistered()) {
            // gcm is already registered for user - skip this
            return;
        }
        if (!mApp.isLoggedIn()) {
            // USER NOT LOGGED IN => null user credentials. Cannot register gcm.
            return;
        }
        // getAndSet claims the guard atomically, so only one caller proceeds until a callback
        // resets it.
        if (mRegistering.getAndSet(true)) {
            // We are already registering gcm credentials. The response about success or
            // failure will reset this to false.
            return;
        }
        String deviceId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        GcmUserCredentials credentials = new GcmUserCredentials(mApp.getLoggedInUser().getEmail(), mApp.getLoggedInUser().getAuthToken(), getGcmToken(), deviceId);
        if (BuildConfig.DEBUG) {
            L.log("registering gcm: %s", App.GSON.toJson(credentials));
        }
        // Saved before the response arrives, so a later unregister sends exactly these values.
        saveGcmAssociatedUserCredentials(credentials);
        WebRequest request = new WebRequest.Builder(WebEndpoint.REGISTER_GCM, mApp.getConfiguration())
                .params(new HashMap<>())
                .callback(mGcmRegisterCallback)
                .body(App.GSON.toJson(credentials))
                .build();
        mWebEngine.queue(request);
    }

    /**
     * Gson payload for both register and unregister requests; the SerializedName annotations fix
     * the JSON keys the server sees.
     */
    private static class GcmUserCredentials {

        public String getUserName() {
            return mUserName;
        }

        public String getUserToken() {
            return mUserToken;
        }

        public String getGcmToken() {
            return mGcmToken;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        @SerializedName("user_email")
        private final String mUserName;

        @SerializedName("user_token")
        private final String mUserToken;

        @SerializedName("device_token")
        private final String mGcmToken;

        @SerializedName("device_unique_id")
        private final String mDeviceId;

        private GcmUserCredentials(String userName, String userToken, String gcmToken, String deviceId) {
            mUserName = userName;
            mUserToken = userToken;
            mGcmToken = gcmToken;
            mDeviceId = deviceId;
        }

    }

}
