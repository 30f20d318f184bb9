package com.ixvovo.timeclock;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixvovo.timeclock.core.InjectionManager;
import com.ixvovo.timeclock.core.WebIApiCallback;
import com.ixvovo.timeclock.ui.MainActivity;
import com.ixvovo.timeclock.ui.custom.viewpager.PagesAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts MainActivity as the launcher does and drives its pages as the browser and their
 * JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // Rules live in a process-wide singleton: each test starts with none.
        InjectionManager.get().clearAllRules();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopApp() {
        // Destroying the activity disposes of its RxBus subscriptions and its pages'.
        controller.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected PagesAdapter pages() {
        return (PagesAdapter) ((ViewPager) activity.findViewById(R.id.container)).getAdapter();
    }

    protected Fragment page(int position) {
        return pages().getFragment(position);
    }

    protected Fragment current() {
        return (Fragment) activity.getCurrentPage();
    }

    protected static WebView webView(Fragment page) {
        return page.getView().findViewById(R.id.webView);
    }

    /**
     * The page's JavaScript calls it; each call ends with the main looper idled.
     */
    protected static WebIApiCallback nativeOf(Fragment page) {
        return (WebIApiCallback) shadowOf(webView(page)).getJavascriptInterface("Native");
    }

    protected static String lastUrl(Fragment page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /**
     * A GET request as the browser hands it to a page's client, with no headers of its own.
     */
    protected static WebResourceRequest request(String url, boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * The browser tells the page's client that its page has loaded.
     */
    protected static void finishLoading(Fragment page) {
        WebView webView = webView(page);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle();
    }
}
