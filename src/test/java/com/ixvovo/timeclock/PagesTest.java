/*
 * Drives the activity's ViewPager of web pages through each page fragment's native bridge
 * (openNewPage, closePage, goHome, refresh), back-key events and synthetic touch gestures, then
 * checks page order, the selected page, toolbar state and the JavaScript focus calls each WebView
 * was last given. Each action is followed by idle() so that posted fragment and pager work has run
 * before anything is asserted. Pages opened with leftOrRight true are expected at the outer left
 * end and all others at the outer right end, with home between them. Gestures are built from
 * MotionEvents by hand, and scrolling is advanced by direct computeScroll calls.
 */
package com.ixvovo.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixvovo.timeclock.common.Utils;
import com.ixvovo.timeclock.ui.home.HomeFragment;
import com.ixvovo.timeclock.ui.page.PageFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class PagesTest extends AppTest {

    private static final String ORDERS = "https://shop.example/list";

    /**
     * Calls openNewPage on the source page's bridge, idles, then returns whichever page is
     * current, so callers rely on a newly opened page becoming the selected one.
     */
    private Fragment open(Fragment from, String url, String parameters) {
        nativeOf(from).openNewPage(url, parameters);
        idle();
        return current();
    }

    /**
     * Needs the fragment's view to exist, since getView() is dereferenced directly.
     */
    private static Toolbar toolbar(Fragment page) {
        return page.getView().findViewById(R.id.toolbar);
    }

    /**
     * Both halves of the key press are sent, and the activity sees them in order before idle()
     * runs the page changes they post.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Depth-first search for a TextView whose text has exactly these characters; a match anywhere
     * below the given view returns true.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A finger drags the pager from its right edge to its left one; then the frames that scroll it
     * are drawn.
     */
    private void swipeToTheRightPage() {
        ViewPager pager = activity.findViewById(R.id.container);
        long time = SystemClock.uptimeMillis();
        int width = pager.getWidth();
        // With a width of 1080, the finger goes down at x 1070, moves 106 px left per step to x 10
        // at step 10, and lifts at x 10 after 110 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, width - 10 - step * (width - 20) / 10f, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 10, 100, 0));
        // A full second of looper time lets the pager's settle scroll reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first call moves to the scroller's final offset, and the second finds the scroller
        // finished and completes the scroll, so the new page is selected.
        pager.computeScroll();
        pager.computeScroll();
        idle();
    }

    @Test
    public void homeOpensPageOnItsRight() {
        Fragment home = current();
        // A title gives the toolbar its text, and a right-side page gets a navigation (up) icon.
        Fragment orders = open(home, ORDERS, "{\"title\":\"Orders\",\"isAction\":true}");

        assertTrue(orders instanceof PageFragment);
        assertSame(home, page(0));
        assertSame(orders, page(1));
        assertEquals("Orders", ((TextView) toolbar(orders).findViewById(R.id.toolbar_title)).getText().toString());
        assertNotNull(toolbar(orders).getNavigationIcon());
        // A new page's first load is its own URL.
        assertEquals(ORDERS, lastUrl(orders));
    }

    @Test
    public void pagesStandAtTheOuterEndOfTheirSide() {
        Fragment home = current();
        Fragment right = open(home, ORDERS, null);
        // Trace: [home, right], then [left, home, right], then [farLeft, left, home, right], and
        // farRight goes to the right end even though it is opened from a left page.
        Fragment left = open(right, "https://shop.example/left", "{\"leftOrRight\":true}");
        Fragment farLeft = open(left, "https://shop.example/far", "{\"leftOrRight\":true}");
        Fragment farRight = open(farLeft, "https://shop.example/next", null);

        assertEquals(5, pages().getCount());
        Fragment[] expected = {farLeft, left, home, right, farRight};
        for (int position = 0; position < expected.length; position++) {
            assertSame(expected[position], page(position));
        }
        // Left-side pages have no up icon.
        assertNull(toolbar(left).getNavigationIcon());
    }

    @Test
    public void invalidUrlsOpenNothing() {
        Fragment home = current();
        nativeOf(home).openNewPage("not a url", null);
        idle();
        assertEquals(1, pages().getCount());
        // A string with no scheme or host opens nothing and shows no message.
        assertFalse(shows(activity.getWindow().getDecorView(), "Host: null"));

        nativeOf(home).openNewPage("www.example.com", null);
        idle();
        assertEquals(1, pages().getCount());
        assertSame(home, current());
        // A URL without a scheme also opens nothing, but it puts the text "Host: null" on screen.
        assertTrue(shows(activity.getWindow().getDecorView(), "Host: null"));
    }

    @Test
    public void backKeyGoesBackInThePageThenHome() {
        Fragment home = current();
        finishLoading(home);
        Fragment orders = open(home, ORDERS, null);
        // Two history entries give the page something to go back to, so the first back press stays
        // on the page.
        shadowOf(webView(orders)).pushEntryToHistory(ORDERS);
        shadowOf(webView(orders)).pushEntryToHistory(ORDERS + "/2");

        pressBack();
        assertSame(orders, current());
        assertEquals(1, shadowOf(webView(orders)).getGoBackInvocations());

        pressBack();
        assertSame(home, current());
        // Leaving a page by the back key tells home it got focus, with the reason BACK.
        assertEquals("javascript:window.__b2b__gotFocus(\"BACK\");", lastUrl(home));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upButtonAndGoHomeSelectHome() {
        Fragment home = current();
        Fragment orders = open(home, ORDERS, null);
        // Every ImageButton in the toolbar is clicked, and the up button is among them.
        for (int i = 0; i < toolbar(orders).getChildCount(); i++) {
            if (toolbar(orders).getChildAt(i) instanceof ImageButton) {
                toolbar(orders).getChildAt(i).performClick();
            }
        }
        idle();
        assertSame(home, current());

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idle();
        assertSame(orders, current());
        // The bridge's goHome selects home from any page.
        nativeOf(orders).goHome(true);
        idle();
        assertSame(home, current());
    }

    @Test
    public void backKeyOnHomeWithoutHistoryFinishes() {
        pressBack();
        // With only home and no web history, back closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closePageSelectsNeighbourAndKeepsTheOthers() {
        Fragment home = current();
        // Trace: [left, home], then [left, home, first], then [left, home, first, second], and
        // first is selected at position 2.
        Fragment left = open(home, "https://shop.example/left", "{\"leftOrRight\":true}");
        Fragment first = open(left, ORDERS, null);
        Fragment second = open(first, "https://shop.example/second", null);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        // The WebViews and URL are kept so that the later assertions can prove the pages that
        // remain are neither rebuilt nor reloaded.
        WebView leftView = webView(left);
        WebView secondView = webView(second);
        String secondUrl = lastUrl(second);

        nativeOf(first).closePage();
        idle();

        // Closing first gives [left, home, second] and selects home, its neighbour toward the
        // centre.
        assertEquals(3, pages().getCount());
        assertSame(home, current());
        assertSame(left, page(0));
        assertSame(second, page(2));
        assertSame(leftView, webView(left));
        assertSame(secondView, webView(second));
        assertEquals(secondUrl, lastUrl(second));
        assertEquals(0, shadowOf(secondView).getReloadInvocations());
    }

    @Test
    public void closeOnLeftPageSelectsItsRightNeighbour() {
        Fragment home = current();
        Fragment near = open(home, "https://shop.example/near", "{\"leftOrRight\":true}");
        // [far, near, home]; closing the outermost left page selects near.
        Fragment far = open(near, "https://shop.example/far", "{\"leftOrRight\":true}");

        nativeOf(far).closePage();
        idle();

        assertSame(near, current());
        assertSame(near, page(0));
        assertSame(home, page(1));
    }

    @Test
    public void closeOnHomeFinishes() {
        nativeOf(current()).closePage();
        idle();
        // Closing home has nowhere to go, so the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusFollowsThePageShown() {
        Fragment home = current();
        finishLoading(home);
        Fragment orders = open(home, ORDERS, null);
        // Opening a page makes home lose focus, while the new page only loads its URL.
        assertEquals("javascript:window.__b2b__lostFocus();", lastUrl(home));
        assertEquals(ORDERS, lastUrl(orders));

        finishLoading(orders);
        // Focus reaches a new page once it finishes loading, with the reason NEW_PAGE.
        assertEquals("javascript:window.__b2b__gotFocus(\"NEW_PAGE\");", lastUrl(orders));

        nativeOf(orders).goHome(true);
        idle();
        assertEquals("javascript:window.__b2b__lostFocus();", lastUrl(orders));
        // goHome takes focus from the page and gives it to home, with the reason API.
        assertEquals("javascript:window.__b2b__gotFocus(\"API\");", lastUrl(home));

        swipeToTheRightPage();
        assertSame(orders, current());
        // A swipe back onto a page gives it focus with the reason SLIDEBACK.
        assertEquals("javascript:window.__b2b__gotFocus(\"SLIDEBACK\");", lastUrl(orders));
        assertEquals("javascript:window.__b2b__lostFocus();", lastUrl(home));

        nativeOf(orders).closePage();
        idle();
        // Closing a page also gives home focus with the reason API.
        assertEquals("javascript:window.__b2b__gotFocus(\"API\");", lastUrl(home));

        Fragment left = open(home, "https://shop.example/left", "{\"leftOrRight\":true}");
        assertEquals("javascript:window.__b2b__lostFocus();", lastUrl(home));
        finishLoading(left);
        assertEquals("javascript:window.__b2b__gotFocus(\"NEW_PAGE\");", lastUrl(left));

        nativeOf(left).closePage();
        idle();
        assertSame(home, current());
        assertEquals("javascript:window.__b2b__gotFocus(\"API\");", lastUrl(home));
    }

    @Test
    public void noSwipeWhileTheWebViewHoldsTheTouch() {
        Fragment home = current();
        Fragment orders = open(home, ORDERS, null);
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(0);
        idle();

        long time = SystemClock.uptimeMillis();
        // This touch-down inside the WebView is never ended, so the gesture that follows must not
        // turn the pager.
        webView(home).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        swipeToTheRightPage();
        assertSame(home, current());

        // Only touch paging is blocked, and setCurrentItem still moves the pager.
        pager.setCurrentItem(1);
        idle();
        assertSame(orders, current());
    }

    @Test
    public void aPageLeftWhileLoadingIsNotToldOfFocusOnceLoaded() {
        Fragment home = current();
        finishLoading(home);
        Fragment orders = open(home, ORDERS, null);
        nativeOf(orders).goHome(true);
        idle();

        finishLoading(orders);
        // Because the page lost focus before its load finished, loading no longer sends NEW_PAGE.
        assertEquals("javascript:window.__b2b__lostFocus();", lastUrl(orders));
    }

    @Test
    public void refreshAndPullReloadThePage() {
        Fragment orders = open(current(), ORDERS, null);
        nativeOf(orders).refresh();
        idle();
        assertEquals(1, shadowOf(webView(orders)).getReloadInvocations());

        SwipeRefreshLayout pull = orders.getView().findViewById(R.id.swipeRefreshLayout);
        long time = SystemClock.uptimeMillis();
        // SwipeRefreshLayout ignores touches while it is refreshing, so the state left by
        // refresh() is cleared before the pull.
        pull.setRefreshing(false);
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int step = 1; step <= 20; step++) {
            // Twenty moves of 100 px each drag from y 10 to y 2010, far past the distance that
            // triggers a refresh.
            pull.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 100, 10 + step * 100, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 210, MotionEvent.ACTION_UP, 100, 2010, 0));
        idle();
        // The spinner's animation ends when it is drawn, which Robolectric does not do.
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (!(pull.getChildAt(i) instanceof WebView)) {
                ReflectionHelpers.callInstanceMethod(pull.getChildAt(i), "onAnimationEnd");
            }
        }
        // One reload came from refresh() and one from the pull.
        assertEquals(2, shadowOf(webView(orders)).getReloadInvocations());
    }

    @Test
    public void refreshOnHomeReloadsIt() {
        Fragment home = current();
        // Even with back history, refresh reloads the home page instead of going back.
        shadowOf(webView(home)).pushEntryToHistory("https://timeclock.example");
        shadowOf(webView(home)).pushEntryToHistory("https://timeclock.example/week");

        nativeOf(home).refresh();
        idle();

        assertEquals(1, shadowOf(webView(home)).getReloadInvocations());
        assertEquals(0, shadowOf(webView(home)).getGoBackInvocations());
    }

    @Test
    public void recreationKeepsPagesOrderAndSelection() {
        Fragment home = current();
        Fragment left = open(home, "https://shop.example/left", "{\"leftOrRight\":true}");
        Fragment orders = open(left, ORDERS, "{\"title\":\"Orders\",\"isAction\":false}");
        shadowOf(webView(home)).pushEntryToHistory("https://timeclock.example");

        // The old fragment instances are expected back after recreation, so identity checks with
        // assertSame still hold.
        controller.recreate();
        activity = controller.get();
        idle();

        assertEquals(3, pages().getCount());
        assertSame(left, page(0));
        assertSame(home, page(1));
        assertSame(orders, page(2));
        assertSame(orders, current());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        // Home is expected to show the history entry pushed before recreation.
        assertEquals("https://timeclock.example", lastUrl(home));
        assertTrue(page(1) instanceof HomeFragment);
        // The title keeps one 56dp end margin in place of the missing action.
        Toolbar.LayoutParams title = (Toolbar.LayoutParams) toolbar(orders).findViewById(R.id.toolbar_title).getLayoutParams();
        // dpToPx scales 56 dp by the activity's density, and the cast truncates, so the test
        // compares whole pixels as getMarginEnd returns them.
        assertEquals((int) Utils.dpToPx(56.0F, activity), title.getMarginEnd());
    }
}
