package com.ixvovo.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixvovo.timeclock.model.WebPage;

import org.junit.Test;

public class MessagesTest extends AppTest {

    private static String atob(String text) {
        return "window.atob('" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "')";
    }

    private Fragment open(String url, String parameters) {
        nativeOf(current()).openNewPage(url, parameters);
        idle();
        return current();
    }

    private static MenuItem actionItem(Fragment page) {
        return ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_put_in_cart);
    }

    @Test
    public void storedMessageReachesAnotherPage() {
        Fragment home = current();
        Fragment page = open("https://shop.example/list", null);
        nativeOf(page).sendMessage("order 42");
        idle();

        nativeOf(home).receiveMessage();
        idle();
        assertEquals("javascript:window.__b2b_receiveMessageCallback(" + atob("order 42") + ");", lastUrl(home));

        nativeOf(home).clearMessage();
        nativeOf(page).receiveMessage();
        idle();
        assertEquals("javascript:window.__b2b_receiveMessageCallback(" + atob("") + ");", lastUrl(page));
    }

    @Test
    public void portMessagesGoBetweenHomeAndEveryPage() {
        Fragment home = current();
        Fragment first = open("https://shop.example/list", null);
        Fragment second = open("https://shop.example/cart", null);

        nativeOf(first).portPostMessage("m1");
        idle();
        assertEquals("javascript:window.__b2b__portMessageListener(" + atob("m1") + ");", lastUrl(home));

        nativeOf(home).portPostMessage("m2");
        idle();
        assertEquals("javascript:window.__b2b__portMessageListener(" + atob("m2") + ");", lastUrl(first));
        assertEquals("javascript:window.__b2b__portMessageListener(" + atob("m2") + ");", lastUrl(second));
    }

    @Test
    public void injectionRulesReachMatchingPagesOnly() {
        Fragment home = current();
        nativeOf(home).addInjectionRule("shop.example", "<style>b{}</style>", "<div id=\"x\">hi</div>");
        Fragment shop = open("https://shop.example/list", null);
        Fragment other = open("https://other.example/", null);
        finishLoading(shop);
        assertTrue(lastUrl(shop).startsWith("javascript:(function() {"));
        assertTrue(lastUrl(shop).contains(atob("<style>b{}</style>")));
        assertTrue(lastUrl(shop).contains(atob("<div id=\"x\">hi</div>")));
        finishLoading(other);
        assertFalse(lastUrl(other).startsWith("javascript:(function() {"));

        nativeOf(home).clearRules("");
        Fragment later = open("https://shop.example/later", null);
        finishLoading(later);
        assertFalse(lastUrl(later).startsWith("javascript:(function() {"));
    }

    @Test
    public void ignoreXFrameRuleMarksMatchingPages() {
        Fragment home = current();
        nativeOf(home).addIgnoreXFrameRule("shop.example");
        Fragment shop = open("https://shop.example/list", null);
        Fragment other = open("https://other.example/", null);

        assertTrue(((WebPage) shop.getArguments().getParcelable("web_page")).isIgnoreXFrame());
        assertFalse(((WebPage) other.getArguments().getParcelable("web_page")).isIgnoreXFrame());
    }

    @Test
    public void actionItemFollowsThePage() {
        Fragment page = open("https://shop.example/list", "{\"isAction\":true}");
        nativeOf(page).setActionEnabled(true);
        idle();
        View action = actionItem(page).getActionView();
        assertTrue(actionItem(page).isVisible());
        assertTrue(action.isEnabled());
        assertNotNull(action.getAnimation());

        action.performClick();
        idle();
        assertEquals("javascript:window.__b2b__action();", lastUrl(page));

        nativeOf(page).setActionEnabled(false);
        idle();
        assertFalse(actionItem(page).getActionView().isEnabled());
        assertNull(actionItem(page).getActionView().getAnimation());
    }

    @Test
    public void actionItemHiddenOnPageWithoutAction() {
        Fragment page = open("https://shop.example/list", "{\"isAction\":false}");
        assertFalse(actionItem(page).isVisible());
    }
}
