package org.cyvotix.android.cyvotix;

import com.google.gson.annotations.SerializedName;

import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.web.WebRequest;

/**
 * Fetches the published version information of the app and hands it to a callback.
 */
public class VersionChecker {

    private final App mApp;
    private final IVersionCallback mCallback;

    public VersionChecker(App app, IVersionCallback callback) {
        mApp = app;
        mCallback = callback;
    }

    /**
     * fetch the version information; the callback is called once it has been parsed
     */
    public void checkForNewVersion() {
        mApp.fetchVersion(new WebRequest.IWebRequestCallback() {
            @Override
            public void onSuccess(String response, int code) {
                if (code != 200) {
                    L.log("version check failed with code %d", code);
                    return;
                }
                mCallback.onVersionInformationParsed(App.GSON.fromJson(response, VersionInformation.class));
            }

            @Override
            public void onError(int code, String error) {
                L.log("version check failed: %s", error);
            }
        });
    }

    public interface IVersionCallback {
        void onVersionInformationParsed(VersionInformation versionInformation);
    }

    /**
     * published version information
     */
    public static class VersionInformation {
        @SerializedName("code") private int mCode;

        public int getCode() {
            return mCode;
        }
    }
}
