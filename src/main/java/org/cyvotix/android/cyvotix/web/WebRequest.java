/*
 * Describes one HTTP request for WebEngine: either a fixed URL or an endpoint with query
 * parameters, plus an optional JSON body and a callback. Instances are created only through
 * Builder and keep final fields. getUrl resolves the address to send to, and onFinished and
 * onError pass WebEngine's outcome on to the callback, which defaults to one that only logs.
 */
package org.cyvotix.android.cyvotix.web;

import java.util.Map;

import org.cyvotix.android.cyvotix.Configuration;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.web.url.WebEndpoint;

public class WebRequest {

    /**
     * onSuccess receives any HTTP response with its status code; onError receives failures with a
     * numeric code and a message.
     */
    public interface IWebRequestCallback {
        void onSuccess(String response, int code);
        void onError(int code, String error);
    }

    private final Configuration mConfiguration;
    private final WebEndpoint mWebEndpoint;
    private final IWebRequestCallback mCallback;
    private final Map<String, String> mParams;
    private final String mBody;
    private final String mUrl;

    public String getBody() {
        return mBody;
    }

    /**
     * Each constructor sets either a URL or an endpoint; the optional setters return the builder
     * so calls can be chained.
     */
    public static class Builder {

        private Configuration mConfiguration;
        private WebEndpoint mWebEndpoint;
        private IWebRequestCallback mCallback;
        private Map<String, String> mParams;
        private String mBody;
        private String mUrl;

        /**
         * A request built this way always resolves to this URL in getUrl, because a non-null URL
         * is returned before the endpoint is consulted.
         */
        public Builder(final String url, final Configuration configuration) {
            mCallback = STUB_CALLBACK;
            mUrl = url;
            mConfiguration = configuration;
        }

        public Builder(final WebEndpoint webEndpoint, final Configuration configuration) {
            mCallback = STUB_CALLBACK;
            mWebEndpoint = webEndpoint;
            mConfiguration = configuration;
        }

        public WebRequest build() {
            return new WebRequest(mConfiguration, mParams, mWebEndpoint, mCallback, mBody, mUrl);
        }

        public Builder params(final Map<String, String> map) {
            mParams = map;
            return this;
        }

        public Builder callback(final IWebRequestCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder body(final String body) {
            mBody = body;
            return this;
        }

        /**
         * Default callback shared by every builder, so WebEngine can call back without a null
         * check when no callback was set.
         */
        private static final IWebRequestCallback STUB_CALLBACK = new IWebRequestCallback() {
            @Override
            public void onSuccess(String response, int code) {
                L.log("%s:onSuccess in stubbed callback for webrequest", response);
            }

            @Override
            public void onError(int code, String error) {
                L.log("%d => %s:onError in stubbed callback for webrequest", code, error);
            }
        };


    }

    private WebRequest(final Configuration configuration, final Map<String, String> params,
                       final WebEndpoint endpoint, final IWebRequestCallback callback, final String body, final String url) {
        mConfiguration = configuration;
        mParams = params;
        mCallback = callback;
        mWebEndpoint = endpoint;
        mBody = body;
        mUrl = url;
    }

    /**
     * A given URL wins; otherwise the endpoint builds the URL from the configuration's base URL,
     * the API level and the joined parameters.
     */
    public String getUrl() {
        if (mUrl != null) {
            return mUrl;
        }
        // For these three endpoints, a project_id parameter selects the url overload that takes
        // the project id; without one, the general form is used.
        if (mWebEndpoint == WebEndpoint.UPLOAD || mWebEndpoint == WebEndpoint.PROJECT_JOIN || mWebEndpoint == WebEndpoint.PROJECT_LEAVE) {
            if (mParams.get("project_id") != null) {
                final String projectId = mParams.get("project_id");
                L.log("web url %s", mWebEndpoint.url(mConfiguration.getBaseUrl(), mConfiguration.getWebApiLevel(), projectId, params()));

                return mWebEndpoint.url(mConfiguration.getBaseUrl(), mConfiguration.getWebApiLevel(), projectId, params());
            }
        }
        L.log("web url %s", mWebEndpoint.url(mConfiguration.getBaseUrl(), mConfiguration.getWebApiLevel(), params()));

        return mWebEndpoint.url(mConfiguration.getBaseUrl(), mConfiguration.getWebApiLevel(), params());
    }

    public void onFinished(String body, int code) {
        mCallback.onSuccess(body, code);
    }

    public void onError(int code, String error) {
        mCallback.onError(code, error);
    }

    /**
     * Joins every pair as key=value followed by &, in the map's iteration order, e.g. {page=2}
     * gives "page=2&"; returns an empty string when there are no parameters.
     */
    private String params() {
        String param = "";

        if (mParams == null || mParams.size() == 0) {
            return param;
        }

        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            param += String.format("%s=%s&", entry.getKey(), entry.getValue());
        }

        return param;
    }

    public WebEndpoint getWebEndpoint() {
        return mWebEndpoint;
    }
}
