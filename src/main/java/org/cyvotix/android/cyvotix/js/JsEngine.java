/*
 * Runs JavaScript snippets in a hidden WebView: eval() queues a script with its callback, and the
 * engine thread takes each one from the queue and posts it to the main thread, where the WebView
 * evaluates it and hands the result string to the callback. The WebView is built by a message
 * posted to the main looper in the constructor, so it exists only once that message has run.
 * Stopping queues a marker entry that ends the loop.
 */
package org.cyvotix.android.cyvotix.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.ArrayBlockingQueue;

import org.cyvotix.android.cyvotix.engine.BaseEngine;
import org.cyvotix.android.cyvotix.logging.L;

public class JsEngine extends BaseEngine {

    // queued by stopEngine() to end the worker loop
    private final JsArg POISON = new JsArg(null, "");
    /**
     * Holds at most 10 pending scripts; eval uses offer, which drops a script rather than blocking
     * when the queue is full.
     */
    private final ArrayBlockingQueue<JsArg> mScriptQueue = new ArrayBlockingQueue<JsArg>(10);
    private final Context mApp;
    private WebView mWebView;
    private Handler mHandler;

    public JsEngine(Context app) {
        mApp = app;

        // A WebView must be created and used on the main thread, so every access to it goes
        // through this handler.
        mHandler = new Handler(mApp.getMainLooper());
        mHandler.post(new Runnable() {
            @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
            @Override
            public void run() {

                mWebView = new WebView(mApp);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.loadUrl("file:///android_asset/macro/demo.html");

                mWebView.addJavascriptInterface(new JsCallback(), "Android");
            }
        });
    }

    @Override
    public void task() throws Exception {
        while (true) {
            final JsArg arg = mScriptQueue.take();

            // JsArg does not override equals, so this is an identity check: only the POISON
            // instance ends the loop, not any entry with an empty script.
            if (POISON.equals(arg)) {
                break;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(arg.mScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // If the callback throws, the same callback then receives onError with
                            // that exception.
                            try {
                                arg.mEvalCallback.onScriptEvaluated(s);
                            } catch (Exception e) {
                                arg.mEvalCallback.onError(e);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    public void eval(String script, IEvalCallback callback) {
        mScriptQueue.offer(new JsArg(callback, script));
    }

    @Override
    public void stopEngine() {
        super.stopEngine();
        // Ends the loop when the worker reaches this entry; offer returns false and adds nothing
        // if the queue is already full.
        mScriptQueue.offer(POISON);
    }

    /**
     * Exposed to page scripts as the Android object; onResult is its only method callable from
     * JavaScript, and it just logs the number.
     */
    private class JsCallback {
        @JavascriptInterface
        public void onResult(float f) {
            L.log("%f: result from javascript in webview", f);
        }
    }

    private final class JsArg {
        private final IEvalCallback mEvalCallback;
        private final String mScript;

        public JsArg(IEvalCallback callback, String script) {
            mEvalCallback = callback;
            mScript = script;
        }
    }

    public interface IEvalCallback {
        void onError(Exception e);

        void onScriptEvaluated(String value);
    }
}
