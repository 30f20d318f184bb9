/*
 * Tests the messaging and injection calls of the Native bridge across several open pages. Messages
 * reach a page as a javascript: URL whose argument is Base64 text decoded inside the page, and
 * atob builds expected values the same way. A stored message is shared between pages until
 * cleared; port messages go from a page to home and from home to every other page; injection rules
 * add content only to pages whose host matches. A loopback HTTP server serves a frame for the rule
 * that drops X-Frame-Options, and the toolbar's action item follows the isAction parameter.
 */
package com.ixvovo.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixvovo.timeclock.model.WebPage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Scanner;

public class MessagesTest extends AppTest {

    private static String atob(String text) {
        // In the page, escape then decodeURIComponent turn the bytes that atob decodes back into
        // UTF-8 text; NO_WRAP keeps the Base64 on one line inside the quotes.
        return "decodeURIComponent(escape(window.atob('" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "')))";
    }

    private Fragment open(String url, String parameters) {
        // Opens the page through the shown page's bridge; idle lets the pager show it, so
        // current() returns the new page.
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
        // The page stores the message; home reads it later on request.
        nativeOf(page).sendMessage("order 42");
        idle();

        nativeOf(home).receiveMessage();
        idle();
        assertEquals("javascript:window.__b2b_receiveMessageCallback(" + atob("order 42") + ");", lastUrl(home));

        // Cleared through home, the store is empty for every page, so the next receive gets an
        // empty string.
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

        // Sent from a page, a port message reaches home.
        nativeOf(first).portPostMessage("m1");
        idle();
        assertEquals("javascript:window.__b2b__portMessageListener(" + atob("m1") + ");", lastUrl(home));

        // Sent from home, it reaches every other page, here both.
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
        // On finish, a matching page runs a javascript: function carrying both snippets as Base64.
        assertTrue(lastUrl(shop).startsWith("javascript:(function() {"));
        assertTrue(lastUrl(shop).contains(atob("<style>b{}</style>")));
        assertTrue(lastUrl(shop).contains(atob("<div id=\"x\">hi</div>")));
        finishLoading(other);
        // A page on another host gets no injection.
        assertFalse(lastUrl(other).startsWith("javascript:(function() {"));

        // An empty host argument removed the shop rule, so a later page on that host gets no
        // injection.
        nativeOf(home).clearRules("");
        Fragment later = open("https://shop.example/later", null);
        finishLoading(later);
        assertFalse(lastUrl(later).startsWith("javascript:(function() {"));
    }

    @Test
    public void ignoreXFrameRuleLoadsMatchingPagesWithoutTheHeader() throws Exception {
        // Port 0 picks a free loopback port; the handler echoes the Cookie header back in HTML and
        // sets X-Frame-Options and a cookie.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/frame", exchange -> {
            byte[] body = ("<p>" + exchange.getRequestHeaders().getFirst("Cookie") + "</p>").getBytes();
            exchange.getResponseHeaders().add("X-Frame-Options", "DENY");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().add("Set-Cookie", "seen=1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String frame = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/frame";
        // A cookie set for the frame's URL, which the app's own request must send.
        CookieManager.getInstance().setCookie(frame, "id=ann");

        Fragment home = current();
        nativeOf(home).addIgnoreXFrameRule("shop.example");
        // An injection rule for the same host leaves the mark.
        nativeOf(home).addInjectionRule("shop.example", "<style>b{}</style>", null);
        // leftOrRight true puts the page on home's left, which the Parcel check later reads back
        // as isLeft.
        Fragment shop = open("https://shop.example/list", "{\"leftOrRight\":true}");
        Fragment other = open("https://other.example/", null);

        // Each page carries its WebPage in the fragment arguments under web_page.
        assertTrue(((WebPage) shop.getArguments().getParcelable("web_page")).isIgnoreXFrame());
        assertFalse(((WebPage) other.getArguments().getParcelable("web_page")).isIgnoreXFrame());

        // A Parcel, as in saved state, keeps the mark and the page's side.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shop.getArguments().getParcelable("web_page"), 0);
        // Rewinds before reading, since a Parcel reads from its current data position.
        parcel.setDataPosition(0);
        WebPage copy = parcel.readParcelable(WebPage.class.getClassLoader());
        assertTrue(copy.isIgnoreXFrame());
        assertTrue(copy.isLeft());

        // The marked page loads a frame itself, with the cookies, and without the header.
        WebResourceResponse framed = shadowOf(webView(shop)).getWebViewClient().shouldInterceptRequest(webView(shop), request(frame, false));
        assertFalse(framed.getResponseHeaders().containsKey("X-Frame-Options"));
        assertEquals("text/html", framed.getMimeType());
        // The body shows the stored cookie reached the server.
        assertEquals("<p>id=ann</p>", new Scanner(framed.getData()).useDelimiter("\\A").next());
        // The response's Set-Cookie was written into CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(frame).contains("seen=1"));
        // An unmarked page returns null, which leaves the load to the WebView itself.
        assertNull(shadowOf(webView(other)).getWebViewClient().shouldInterceptRequest(webView(other), request(frame, false)));
        server.stop(0);
    }

    @Test
    public void actionItemFollowsThePage() {
        Fragment page = open("https://shop.example/list", "{\"isAction\":true}");
        // Enabling also starts an animation on the item's action view.
        nativeOf(page).setActionEnabled(true);
        idle();
        View action = actionItem(page).getActionView();
        assertTrue(actionItem(page).isVisible());
        assertTrue(action.isEnabled());
        assertNotNull(action.getAnimation());

        // A click calls the page's action callback.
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
        // isAction false keeps the item hidden.
        assertFalse(actionItem(page).isVisible());
    }
}
