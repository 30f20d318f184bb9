/*
 * Drives the credential calls of a page's Native bridge: a page saves a credential, asks for one
 * by domain, and gets it back as a javascript: URL calling a callback with the fields. Between
 * request and answer a progress overlay shows; askFor runs only the first queued task so the test
 * can look at that in-between state, and a later idle lets the answer arrive. Further tests cover
 * the back key cancelling, an empty domain, updates, and the separate credential screen activity.
 */
package com.ixvovo.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixvovo.timeclock.ui.GoogleCredActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CredentialsTest extends AppTest {

    /**
     * The URL a page is expected to load when the credential that save stores comes back: same
     * email, password and domain.
     */
    private static final String ANN = "javascript:window.__b2b__requestCredentialCallback(\"0\", \"NoName\", \"shop.example\", \"ann@example.com\", \"s3cret\");";

    private View progress() {
        return activity.findViewById(R.id.progress);
    }

    private void save(Fragment page) {
        // Saving takes two calls: the request leaves the credential pending and confirmSaveUpdate
        // stores it.
        nativeOf(page).requestSaveCredential("1", "ann@example.com", "s3cret", "shop.example");
        nativeOf(page).confirmSaveUpdate();
        idle();
    }

    /**
     * Runs the page's call alone, leaving Smart Lock's answer queued.
     */
    private void askFor(Fragment page, String domain) {
        nativeOf(page).requestCredential("1", domain);
        // Exactly one task runs here, so callers can assert the overlay is VISIBLE before an idle
        // delivers the answer.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static ActivityController<GoogleCredActivity> openCredentialScreen() {
        // Started by class name with its own controller, apart from the MainActivity the base
        // class runs.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.ixvovo.timeclock.ui.GoogleCredActivity");
        ActivityController<GoogleCredActivity> controller = Robolectric.buildActivity(GoogleCredActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void savedCredentialComesBackToThePage() {
        Fragment home = current();
        save(home);

        askFor(home, "shop.example");
        // The overlay is up while the answer is still queued, and gone once idle has delivered it.
        assertEquals(View.VISIBLE, progress().getVisibility());
        idle();

        assertEquals(View.GONE, progress().getVisibility());
        assertEquals(ANN, lastUrl(home));
    }

    @Test
    public void credentialGoesToThePageThatAsked() {
        Fragment home = current();
        save(home);
        nativeOf(home).openNewPage("https://shop.example/login", null);
        idle();
        Fragment page = current();
        askFor(page, "shop.example");
        // The user swipes back home before Smart Lock answers.
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(0, false);
        idle();

        // The answer still lands on the page that asked, not on the one now shown.
        assertEquals(ANN, lastUrl(page));
    }

    @Test
    public void updateStoresTheNewCredential() {
        nativeOf(current()).openNewPage("https://shop.example/login", null);
        idle();
        Fragment page = current();
        save(page);
        askFor(page, "shop.example");
        idle();
        assertEquals(ANN, lastUrl(page));

        // Old email first, then the new email and password; once confirmed, the next lookup
        // returns only the new pair.
        nativeOf(page).requestUpdateCredential("1", "ann@example.com", "bob@example.com", "n3w", "shop.example");
        nativeOf(page).confirmSaveUpdate();
        idle();

        askFor(page, "shop.example");
        idle();

        assertEquals("javascript:window.__b2b__requestCredentialCallback(\"0\", \"NoName\", \"shop.example\", \"bob@example.com\", \"n3w\");", lastUrl(page));
    }

    @Test
    public void emptyDomainRequestsNothing() {
        Fragment home = current();
        save(home);
        askFor(home, "");
        // With an empty domain the overlay never shows and, after idle, the page still holds its
        // home URL.
        assertEquals(View.GONE, progress().getVisibility());
        idle();
        assertEquals("https://timeclock.example", lastUrl(home));
    }

    @Test
    public void nothingStoredAndConfirmWithoutCredentialAnswerNothing() {
        Fragment home = current();
        askFor(home, "shop.example");
        assertEquals(View.VISIBLE, progress().getVisibility());
        idle();
        assertEquals(View.GONE, progress().getVisibility());

        // The request left only a domain pending: not a credential to save.
        nativeOf(home).confirmSaveUpdate();
        idle();
        askFor(home, "shop.example");
        idle();
        // Neither the empty lookup nor the confirm loaded anything into the page.
        assertEquals("https://timeclock.example", lastUrl(home));
    }

    @Test
    public void backKeyHidesOverlayAndCancelsTheRequest() {
        Fragment home = current();
        save(home);
        askFor(home, "shop.example");

        // The back key goes through the activity while the overlay is up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, progress().getVisibility());
        idle();
        // The queued answer, once run after the cancel, loads nothing into the page.
        assertEquals("https://timeclock.example", lastUrl(home));
    }

    @Test
    public void lookupCancelledAfterAnAnswerResumesOnTheCredentialScreen() {
        Fragment home = current();
        save(home);
        askFor(home, "shop.example");
        idle();
        // A second lookup, cancelled by back before its answer runs, still leaves the credential
        // screen filled with the stored email when it opens.
        askFor(home, "shop.example");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        ActivityController<GoogleCredActivity> controller = openCredentialScreen();
        assertEquals("ann@example.com", ((EditText) controller.get().findViewById(R.id.edit_text_email)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void credentialScreenStoresAndSignsIn() {
        ActivityController<GoogleCredActivity> controller = openCredentialScreen();
        GoogleCredActivity screen = controller.get();
        EditText domain = screen.findViewById(R.id.edit_text_domain);
        EditText email = screen.findViewById(R.id.edit_text_email);
        EditText password = screen.findViewById(R.id.edit_text_password);
        domain.setText("shop.example");
        email.setText("ann@example.com");
        password.setText("s3cret");
        // Set and then update store the typed credential for the domain.
        screen.findViewById(R.id.button_email_set).performClick();
        screen.findViewById(R.id.button_email_update).performClick();
        idle();

        // The fields are cleared so the sign-in below can only fill them from what was stored.
        email.setText("");
        password.setText("");
        screen.findViewById(R.id.button_email_sign_in).performClick();
        // A loading dialog shows until the queued lookup runs, then closes.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        idle();

        assertFalse(loading.isShowing());
        assertEquals("ann@example.com", email.getText().toString());
        assertEquals("s3cret", password.getText().toString());
        controller.pause().stop().destroy();
    }
}
