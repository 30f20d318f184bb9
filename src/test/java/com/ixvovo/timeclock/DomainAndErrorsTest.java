package com.ixvovo.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixvovo.timeclock.common.UncaughtException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public class DomainAndErrorsTest extends AppTest {

    private void tapTenTimes(Fragment home) {
        for (int tap = 0; tap < 10; tap++) {
            // Each DOWN and UP pair shares a start time, with the UP 20 ms later at the same
            // point, so each pair reads as one short tap.
            long time = SystemClock.uptimeMillis();
            webView(home).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
            webView(home).dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        idle();
    }

    private static androidx.appcompat.app.AlertDialog shownDialog() {
        // This cast holds for the AppCompat list and custom-domain dialogs; the SSL dialog further
        // down is a platform AlertDialog and is cast as one.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        // A null view is enough for the dialog's item listener, which gets item as both the
        // position and the id.
        shownDialog().getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void tenTapsChangeTheDomain() {
        Fragment home = current();
        // A rule for the home host is added first so the check at the end can show the domain
        // switch cleared it.
        nativeOf(home).addInjectionRule("timeclock.example", "<style>b{}</style>", null);
        tapTenTimes(home);
        String[] names = activity.getResources().getStringArray(R.array.domainsName);
        assertEquals(names.length, shownDialog().getListView().getCount());
        assertEquals(names[1], shownDialog().getListView().getItemAtPosition(1));

        choose(1);
        String url = activity.getResources().getStringArray(R.array.domainUrl)[1];
        assertEquals(url, lastUrl(home));
        // The toast names the newly chosen URL.
        assertEquals("Change to " + url, ShadowToast.getTextOfLatestToast());
        // The rule was cleared: the page's next load gets no injection.
        finishLoading(home);
        // Still the domain URL and not a javascript: injection, since no rule remained.
        assertEquals(url, lastUrl(home));
    }

    private EditText openCustomDomainDialog(Fragment home) {
        String[] urls = activity.getResources().getStringArray(R.array.domainUrl);
        tapTenTimes(home);
        // The custom entry is found by its value in the URL array, so its index is not fixed in
        // the test.
        choose(Arrays.asList(urls).indexOf(activity.getString(R.string._custom_domain)));
        ViewGroup dialog = (ViewGroup) shownDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // The edit field is found by its prefilled text rather than by an id.
        dialog.findViewsWithText(found, "https://", View.FIND_VIEWS_WITH_TEXT);
        return (EditText) found.get(0);
    }

    @Test
    public void customDomainLoadsOnGo() {
        Fragment home = current();
        EditText domain = openCustomDomainDialog(home);
        assertEquals("https://", domain.getText().toString());

        domain.setText("https://custom.example");
        // The keyboard's Go action alone loads the typed URL, with no button pressed.
        domain.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("https://custom.example", lastUrl(home));
    }

    @Test
    public void customDomainThatIsNoUrlIsRefused() {
        Fragment home = current();
        openCustomDomainDialog(home);
        // Submitting the untouched prefix gives the invalid-domain toast and leaves home on its
        // URL.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Domain: https:// not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("https://timeclock.example", lastUrl(home));
    }

    @Test
    public void pageChangesDomainWhenItIsAUrl() {
        Fragment home = current();
        // Text that is not a URL is ignored; home keeps its URL.
        nativeOf(home).changeDomain("not a url");
        idle();
        assertEquals("https://timeclock.example", lastUrl(home));

        nativeOf(home).changeDomain("https://other.example");
        idle();
        assertEquals("https://other.example", lastUrl(home));
    }

    @Test
    public void crashOffersAnEmailedReport() throws Exception {
        ArrayList<Throwable> handedOn = new ArrayList<>();
        // Recorded as the handler in place before the app's, so the test can see what gets passed
        // on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn.add(exception));
        // Each new activity installs a handler of its own.
        controller.recreate();
        // A second recreate checks that the handlers installed by each activity still yield one
        // report and one call to the test's handler.
        controller.recreate();
        activity = controller.get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtException);
        // The crash runs on a thread of its own; join waits until the handler has finished with
        // it.
        Thread thread = new Thread(UncaughtException::generateCrash);
        thread.start();
        thread.join();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send Crash report", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("reports@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The report text carries the version, the package and the exception's message.
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("Version: 1.0"));
        assertTrue(report.contains("Package: com.ixvovo.timeclock"));
        assertTrue(report.contains("This is a crash"));
        // One report, then the crash goes on to the handler that was there before.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, handedOn.size());
        assertEquals("This is a crash", handedOn.get(0).getMessage());
    }

    @Test
    public void failedLoadWithoutConnectionShowsTheOfflinePage() throws Exception {
        Fragment home = current();
        WebView webView = webView(home);
        WebResourceRequest request = request("https://timeclock.example", true);
        // First error with the default network state: the page keeps its URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, null);
        assertEquals("https://timeclock.example", lastUrl(home));

        // With no active network now, the same error swaps in the offline asset.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, null);
        assertEquals("file:///android_asset/no_connection_no_title.html", lastUrl(home));
        // Both offline assets must hold the no-connection text.
        for (String page : new String[]{"no_connection.html", "no_connection_no_title.html"}) {
            try (InputStream in = activity.getAssets().open(page)) {
                assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("no internet connection"));
            }
        }
    }

    @Test
    public void sslErrorIsShownAndTheLoadCancelled() {
        WebView webView = webView(current());
        StringBuilder calls = new StringBuilder();
        // Records each call so the outcome of every error can be checked at the end.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { calls.append("proceed "); }
            public void cancel() { calls.append("cancel "); }
        };
        SslCertificate certificate = new SslCertificate("shop.example", "ca.example", "2020-01-01", "2021-01-01");
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://shop.example"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ssl_certificate_invalid_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.ssl_expired)));
        // The record at the end shows this button too ends in cancel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://shop.example"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Reset so that a null latest dialog proves no dialog was shown for this error type.
        ShadowDialog.reset();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_MAX_ERROR, certificate, "https://shop.example"));
        assertNull(ShadowDialog.getLatestDialog());
        // One cancel per error: the two answered dialogs and the unknown error type, which is
        // cancelled with no dialog.
        assertEquals("cancel cancel cancel ", calls.toString());
    }
}
