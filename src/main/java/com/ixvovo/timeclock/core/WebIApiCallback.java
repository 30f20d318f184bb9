package com.ixvovo.timeclock.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixvovo.timeclock.common.Utils;

public class WebIApiCallback implements IApiInterface {
    private static final String TAG = WebIApiCallback.class.getSimpleName();

    private final IApiInterface apiListener;

    public WebIApiCallback(IApiInterface apiListener) {
        this.apiListener = apiListener;
    }

    @Override
    @JavascriptInterface
    public void openNewPage(String url, String parameters) {
        if (Utils.isValidUrl(url)) {
                new Handler(Looper.getMainLooper()).post(() -> apiListener.openNewPage(url, parameters));
        } else {
            Log.e(TAG, String.format("Url %s doesn't match WEB_URL", url));
        }
    }

    @Override
    @JavascriptInterface
    public void goHome(boolean left) {
        new Handler(Looper.getMainLooper()).post(() -> apiListener.goHome(left));
    }

    @Override
    @JavascriptInterface
    public void hideWebPage() {
    }

    @Override
    @JavascriptInterface
    public void changeDomain(String domain) {
        if (Utils.isValidUrl(domain)) {
            new Handler(Looper.getMainLooper()).post(() -> apiListener.changeDomain(domain));
        } else {
            Log.e(TAG, String.format("Url %s doesn't match WEB_URL", domain));
        }
    }

    @Override
    @JavascriptInterface
    public void refresh() {
        new Handler(Looper.getMainLooper()).post(apiListener::refresh);
    }

    @Override
    @JavascriptInterface
    public void addInjectionRule(String url, String head, String body) {
        Log.d(TAG, "addInjectionRule: " + url + " head: " + head + " body:" + body);
        apiListener.addInjectionRule(url, head, body);
    }

    @Override
    @JavascriptInterface
    public void addIgnoreXFrameRule(String url) {
        apiListener.addIgnoreXFrameRule(url);
    }

    @Override
    @JavascriptInterface
    public void clearRules(String jsonRules) {
        apiListener.clearRules(jsonRules);
    }

    @Override
    @JavascriptInterface
    public void closePage() {
        new Handler(Looper.getMainLooper()).post(apiListener::closePage);
    }

    @Override
    @JavascriptInterface
    public void clearMessage() {
        new Handler(Looper.getMainLooper()).post(apiListener::clearMessage);
    }

    @Override
    @JavascriptInterface
    public void sendMessage(String message) {
        new Handler(Looper.getMainLooper()).post(() -> apiListener.sendMessage(message));
    }

    @Override
    @JavascriptInterface
    public void receiveMessage() {
        new Handler(Looper.getMainLooper()).post(apiListener::receiveMessage);
    }

    @Override
    @JavascriptInterface
    public void portPostMessage(String message) {
        new Handler(Looper.getMainLooper()).post(() -> apiListener.portPostMessage(message));
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void getHTML(String html){
        Log.d(TAG, html);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void putArray(String[] StrArray) {
        if (StrArray == null) {
            Log.d(TAG, "StrArray == null");
        } else {
            for (String strA : StrArray) {
                Log.d(TAG, "Str_arr: " + strA);
            }
        }
    }

    @JavascriptInterface
    public void putJson(String StrJson) {
        Log.d(TAG, "JSON: " + StrJson);
    }

    @Override
    @JavascriptInterface
    public void setActionEnabled(boolean enabled) {
        new Handler(Looper.getMainLooper()).post(() -> apiListener.setActionEnabled(enabled));
    }

    @Override
    @JavascriptInterface
    public void requestCredential(String id, String domain) {
        Log.d(TAG, "Credentials. requestCredential: " + domain);
        new Handler(Looper.getMainLooper()).post(() -> apiListener.requestCredential(id, domain));
    }

    @Override
    @JavascriptInterface
    public void requestSaveCredential(String id, String username, String password, String domain) {
        Log.d(TAG, "Credentials. requestSaveCredential: " + username + " " + domain);
        new Handler(Looper.getMainLooper()).post(() -> apiListener.requestSaveCredential(id, username, password, domain));
    }

    @Override
    @JavascriptInterface
    public void requestUpdateCredential(String id, String oldUsername, String username, String password, String domain) {
        Log.d(TAG, "Credentials. requestUpdateCredential: " + password);
        new Handler(Looper.getMainLooper()).post(() -> apiListener.requestUpdateCredential(id, oldUsername, username, password, domain));
    }

    @Override
    @JavascriptInterface
    public void confirmSaveUpdate() {
        Log.d(TAG, "Credentials. confirmSaveUpdate");
        new Handler(Looper.getMainLooper()).post(apiListener::confirmSaveUpdate);
    }
}
