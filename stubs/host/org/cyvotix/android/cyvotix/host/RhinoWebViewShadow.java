/*
 * Runs the scripts of asset pages and evaluateJavascript on Rhino in one global scope per web
 * view, where addJavascriptInterface objects also live, and posts each result as JSON to the
 * callback on the main thread.
 */
package org.cyvotix.android.cyvotix.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WebView's JavaScript engine (a renderer, which Robolectric does not run): a
 * Robolectric shadow that runs the scripts of pages loaded from the app's assets and
 * evaluateJavascript on Rhino, in one global scope per web view. Like a WebView it hands the
 * result to the callback as JSON, on the main thread.
 */
@Implements(WebView.class)
public class RhinoWebViewShadow extends ShadowWebView {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * Only inline script bodies run, unlike a WebView, which also fetches scripts named by src.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

    private Scriptable mScope;

    private Scriptable scope(Context context) {
        if (mScope == null) {
            // Gives only the standard JavaScript objects, with no window or document, unlike a
            // WebView page.
            mScope = context.initStandardObjects();
        }
        return mScope;
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        return context;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith(ASSET_PREFIX)) {
            return;
        }
        Context context = enter();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSET_PREFIX.length()))) {
            Matcher script = SCRIPT.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (script.find()) {
                context.evaluateString(scope(context), script.group(1), url, 1, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Context.exit();
        }
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        Context context = enter();
        try {
            ScriptableObject.putProperty(scope(context), name, Context.javaToJS(object, scope(context)));
        } finally {
            Context.exit();
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String json;
        Context context = enter();
        try {
            Object result = context.evaluateString(scope(context), script, "evaluateJavascript", 1, null);
            Object text = result == null || result instanceof Undefined
                    ? null : NativeJSON.stringify(context, scope(context), result, null, null);
            json = text instanceof String ? (String) text : "null";
        } catch (Exception e) {
            json = "null";
        } finally {
            Context.exit();
        }
        if (callback != null) {
            final String value = json;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }
}
