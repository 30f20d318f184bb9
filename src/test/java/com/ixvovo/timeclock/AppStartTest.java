/*
 * Launches the app as the launcher would, resolving the activity from the package's launch intent
 * rather than naming it. It checks that this activity shows exactly one page, the home fragment,
 * whose WebView loaded the home URL and carries the JavaScript bridge named Native. The pager's
 * fragments are also printed to the test output.
 */
package com.ixvovo.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;


import com.ixvovo.timeclock.core.WebIApiCallback;
import com.ixvovo.timeclock.ui.MainActivity;
import com.ixvovo.timeclock.ui.custom.viewpager.PagesAdapter;
import com.ixvovo.timeclock.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnHomePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Any activity class is accepted here; the cast on the line after next fails the test if
        // the launcher activity is not MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        MainActivity activity = (MainActivity) controller.get();
        // Runs work posted during setup, such as fragment transactions and the first load, before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        PagesAdapter pages = (PagesAdapter) ((ViewPager) activity.findViewById(R.id.container)).getAdapter();
        HomeFragment home = (HomeFragment) activity.getCurrentPage();
        WebView webView = home.getView().findViewById(R.id.webView);
        // Robolectric's WebView shadow records each interface given to addJavascriptInterface
        // under its name.
        Object bridge = shadowOf(webView).getJavascriptInterface("Native");
        // What the screen holds, for the start command in README.md
        System.out.println("Started " + activity.getClass().getSimpleName() + "; pages in the pager:");
        for (int position = 0; position < pages.getCount(); position++) {
            System.out.println("  " + position + ": " + pages.getFragment(position).getClass().getSimpleName()
                    + (pages.getFragment(position) == home ? " (shown)" : ""));
        }
        System.out.println("Home page: " + shadowOf(webView).getLastLoadedUrl() + ", bridge \"Native\": " + bridge.getClass().getSimpleName());

        // At start, home must sit at position 0 and be the pager's only page.
        assertSame(home, pages.getFragment(0));
        assertEquals(1, pages.getCount());
        assertEquals("https://timeclock.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge instanceof WebIApiCallback);
        controller.pause().stop().destroy();
    }
}
