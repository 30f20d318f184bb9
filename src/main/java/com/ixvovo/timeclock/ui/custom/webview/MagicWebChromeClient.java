/*
 * Passes JavaScript alerts from pages to the default handling, logging each alert's message first.
 */
package com.ixvovo.timeclock.ui.custom.webview;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Custom {@link WebChromeClient} for {@link MagicWebView}
 */
public class MagicWebChromeClient extends WebChromeClient {

    private static final String TAG = MagicWebChromeClient.class.getSimpleName();

    @Override //---------------------------------------------------------------------------------------
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.i( TAG, "Alert: " + message );
        // The base class returns false, so WebView goes on to show its own alert dialog.
        return super.onJsAlert( view, url, message, result );
    }

}
