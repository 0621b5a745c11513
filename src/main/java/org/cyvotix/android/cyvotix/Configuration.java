/*
 * Mutable holder for a base URL and a web API level; LoginRegistry passes it to WebRequest.Builder
 * and to OtpAuthRequest when building request URLs.
 */
package org.cyvotix.android.cyvotix;

public class Configuration {

    private int mWebApiLevel;
    private String mBaseUrl;

    public Configuration(String baseUrl, int webApiLevel) {
        mBaseUrl = baseUrl;
        mWebApiLevel = webApiLevel;
    }

    public int getWebApiLevel() {
        return mWebApiLevel;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setWebApiLevel(int webApiLevel) {
        mWebApiLevel = webApiLevel;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }
}
