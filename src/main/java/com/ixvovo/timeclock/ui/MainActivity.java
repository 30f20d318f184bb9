/*
 * Hosts the app's pages in a swipeable pager and routes credential requests between those pages
 * and CredentialManager. Pages are WebPage items kept by FloatPagesAdapter; openNewPage, goHome
 * and closePage change the adapter and pager, and the page change listener moves focus, toolbar
 * and keyboard on each real selection. mActivePagePosition must follow the shown page whenever a
 * page is added or removed on its left, or the listener would take the shift for a new selection.
 * Credential requests arrive through RxBus subscriptions, remember the asking page and are
 * answered in onResponseCredential. Saved state covers the pager, the adapter, InjectionManager
 * and CredentialManager.
 */
package com.ixvovo.timeclock.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixvovo.timeclock.R;
import com.ixvovo.timeclock.common.Const;
import com.ixvovo.timeclock.common.CredentialManager;
import com.ixvovo.timeclock.common.RxBus;
import com.ixvovo.timeclock.common.UncaughtException;
import com.ixvovo.timeclock.common.Utils;
import com.ixvovo.timeclock.core.ApiInjection;
import com.ixvovo.timeclock.core.InjectionManager;
import com.ixvovo.timeclock.model.ApiCredential;
import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.model.enums.EActionFrom;
import com.ixvovo.timeclock.ui.custom.viewpager.FloatPagesAdapter;
import com.ixvovo.timeclock.ui.custom.viewpager.MagicViewPager;
import com.ixvovo.timeclock.ui.custom.viewpager.PagesAdapter;
import com.ixvovo.timeclock.ui.page.PageContract;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.disposables.CompositeDisposable;

public class MainActivity extends AppCompatActivity implements MainContract.View, MainContract.ManageCredential {
    private static final String TAG = MainActivity.class.getSimpleName();

    //region ------------ Properties --------------
    private int mActivePagePosition = 0;
    /**
     * Reason handed to gotFocus at the next selection: openNewPage, goHome and closePage set it,
     * and the listener resets it to SLIDEBACK afterwards, so a plain swipe reports SLIDEBACK.
     */
    private EActionFrom mActionFrom = EActionFrom.SLIDEBACK;
    private RelativeLayout progress;

    private FloatPagesAdapter pagesAdapter;
    private MagicViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Holds the RxBus subscriptions made in onCreate so onDestroy can end them all at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    // The page that asked for a credential last; the answer goes back to it.
    private MainContract.BaseView mCredentialPage;
    //endregion ------------ Properties --------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before any setup, so a crash while the layout and pages are built also reaches
        // this handler; it applies to every thread of the process.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtException(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pagesAdapter = new FloatPagesAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.container);
        // pagesAdapter must exist first, because setupViewPager sets it on the pager.
        setupViewPager(viewPager, savedInstanceState);

        progress = findViewById(R.id.progress);

        // Init Credential Manager
        CredentialManager.get()
                .setApiCredentialListener(cred -> this.onResponseCredential(cred))
                .setOnShowProgressListener(() -> this.showProgress())
                .setOnHideProgressListener(() -> this.hideProgress())
                .buildGoogleApiClient(this, savedInstanceState);

        // Before API 26 this call does not exist; from then on the whole window is kept out of
        // autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // Each bus event calls the matching ManageCredential method of this activity.
        disposables.add(RxBus.credentialRequest().subscribe(domain -> this.onRequestCredential(domain)));
        disposables.add(RxBus.credentialSaveUpdate().subscribe(cred -> this.onRequestSaveUpdateCredential(cred)));
        disposables.add(RxBus.credentialConfirm().subscribe(cred -> this.onConfirmSaveUpdate(cred)));
    } // onCreate

    @Override
    protected void onDestroy() {
        // Ends the bus subscriptions first, so no event reaches the activity while it is being
        // destroyed.
        disposables.dispose();
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setupViewPager(MagicViewPager viewPager, Bundle savedInstanceState) {
        viewPager.setAdapter(pagesAdapter);
        // Two pages on each side of the shown one stay alive instead of being rebuilt when swiped
        // back to.
        viewPager.setOffscreenPageLimit(2);

        if (savedInstanceState != null) {
            viewPager.onRestoreInstanceState(savedInstanceState.getParcelable(Const.Extra.ViewPager));
            // onPageSelected goes on from the page that the pager comes back to.
            mActivePagePosition = viewPager.getCurrentItem();

            Parcelable parcelable = savedInstanceState.getParcelable(Const.Extra.Adapter);
            // The class loader lets the adapter unparcel its own saved types.
            pagesAdapter.restoreState(parcelable, PagesAdapter.class.getClassLoader());
        } else {
            // add home page
            viewPager.post(() -> pagesAdapter.addPage(new WebPage("home")));
        }

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A page opened or closed on the left of the shown one moves it, and ViewPager
                // reports that move as a selection. openNewPage and closePage have moved
                // mActivePagePosition with it, so the same page stays shown with its focus.
                if (position == mActivePagePosition) {
                    return;
                }
                Utils.hideKeyboard(MainActivity.this);

                // Returns the page already held for that position or creates it; a page
                // implementing PageContract.View provides its own toolbar as the action bar.
                Fragment fragment = (Fragment) pagesAdapter.instantiateItem(viewPager, position);
                if (fragment instanceof PageContract.View) {
                    setSupportActionBar(((PageContract.View) fragment).getToolbar());
                }

                // The previous page can be missing, for example at position -1 after closePage
                // removed the shown page, so it is null-checked; the newly selected page is
                // assumed present.
                MainContract.BaseView mainFragment = (MainContract.BaseView) pagesAdapter.getFragment(mActivePagePosition);
                MainContract.BaseView activeFragment = (MainContract.BaseView) pagesAdapter.getFragment(position);

                if (mainFragment != null) {
                    mainFragment.lostFocus();
                }
                activeFragment.gotFocus(mActionFrom);

                mActionFrom = EActionFrom.SLIDEBACK;
                // Recorded last, so the check above compares the next selection against this one.
                mActivePagePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    } // setupViewPager


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    } // onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items go to the shown page when it handles menus; otherwise they are consumed with
        // no action.
        MainContract.BaseView mainFragment = getCurrentPage();
        if (mainFragment instanceof PageContract.View) {
            return ((PageContract.View) mainFragment).onMenuItemSelected(item);
        }
        return true;
    } // onOptionsItemSelected

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The same two entries are read both in setupViewPager from onCreate and again in
        // onRestoreInstanceState.
        outState.putParcelable(Const.Extra.Adapter, pagesAdapter.saveState());
        outState.putParcelable(Const.Extra.ViewPager, viewPager.onSaveInstanceState());

        InjectionManager.get().saveState(outState);
        CredentialManager.get().onSaveInstanceState(outState);
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the adapter and pager get the saved state a second time.
        InjectionManager.get().restoreState(savedInstanceState);
        pagesAdapter.restoreState(savedInstanceState.getParcelable(Const.Extra.Adapter), PagesAdapter.class.getClassLoader());

        viewPager.onRestoreInstanceState(savedInstanceState.getParcelable(Const.Extra.ViewPager));
    } // onRestoreInstanceState

    // back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The shown page gets the back key first; if it returns true, nothing else runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (getCurrentPage().onBackPressed()) {
                return true;
            }
        }

        // Any key not taken above, back included, hides a visible progress overlay and cancels the
        // manager's pending work before default handling.
        if (progress.getVisibility() == android.view.View.VISIBLE) {
            progress.setVisibility(android.view.View.GONE);
            CredentialManager.get().cancel();
        }

        return super.onKeyDown(keyCode, event);
    } // onKeyDown

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CredentialManager.get().onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    //region MainContract.View

    @Override
    public void openNewPage(WebPage webPage) {
        // Pages without a host are refused.
        if (webPage.getUri().getHost() == null) {
            Snackbar.make(viewPager, "Host: null", Snackbar.LENGTH_SHORT).show();
            return;
        }
        Log.i(TAG, "OpenNewPage: " + webPage.toString());
        // The next gotFocus will report that the page was opened, not swiped to.
        mActionFrom = EActionFrom.NEW_PAGE;
        // A page on the left goes in before the shown one, moving it one position right.
        if (webPage.isLeft()) {
            // Example: pages [home] with home shown at 0; a left page goes in at 0, home moves to
            // 1, and the active position becomes 1 so the listener ignores the shift.
            mActivePagePosition++;
        }
        // The new page's position is returned and shown with a smooth scroll.
        int position = pagesAdapter.addPage(webPage);
        viewPager.setCurrentItem(position, true);
        viewPager.setPagingEnabled(true);
    }

    @Override
    public void goHome(boolean left, EActionFrom actionFrom) {
        mActionFrom = actionFrom;
        Log.i(TAG, "GoHome: " + (left ? "left" : "right"));
        // The left flag is only logged; the home index alone decides the target.
        int position = pagesAdapter.getHomePageIndex();
        viewPager.setCurrentItem(position, true);
        viewPager.setPagingEnabled(true);
    }

    @Override
    public void closePage(WebPage webPage, EActionFrom actionFrom) {
        mActionFrom = actionFrom;
        Log.d(TAG, "Remove Page: " + webPage.toString());
        // A page closed on the left of the shown one moves it one position left; when the shown
        // page itself closes, none is shown until the next selection.
        int removed = pagesAdapter.getPosition(webPage);
        // Example: pages [A, B, C] with C shown at 2; closing A gives C position 1 and the active
        // position becomes 1, while closing C itself sets it to -1.
        if (removed == mActivePagePosition) {
            mActivePagePosition = -1;
        } else if (removed >= 0 && removed < mActivePagePosition) {
            mActivePagePosition--;
        }
        int position = pagesAdapter.removePage(webPage);
        viewPager.setCurrentItem(position, true);
        viewPager.setPagingEnabled(true);
        // ViewPager reports no selection when the page shown next takes the closed page's place.
        if (position != mActivePagePosition) {
            // Example: pages [A, B, C] with B shown at 1 closes; if removePage returns 1, C takes
            // position 1, the pager fires nothing, and this call gives C focus since the active
            // position is -1.
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void closeApplication() {
        finish();
    }

    @Override
    public ApiInjection getInjectionListener() {
        return InjectionManager.get();
    }

    @Override
    public MainContract.BaseView getCurrentPage() {
        // Returns whatever fragment the adapter reports as current, cast to the page contract.
        return ((MainContract.BaseView) pagesAdapter.getCurrentFragment());
    }

    //endregion MainContract.View

    //region MainContract.ManageCredential
    @Override
    public void onResponseCredential(ApiCredential credential) {
        // The credential goes to the page that asked for it, even when another page is shown by
        // now; a request that this activity did not see is answered to the current page.
        Log.d(TAG, "onResponseCredential. Cred: " + credential);

        // send back to the requesting page
        (mCredentialPage != null ? mCredentialPage : getCurrentPage()).sendApiCredential(credential);
    }

    @Override
    public void onRequestCredential(String domain) {
        Log.d(TAG, "onRequestCredential");
        // Remembered here so the answer still reaches this page if the user swipes away before it
        // arrives.
        mCredentialPage = getCurrentPage();

        // request credential from credential manager
        CredentialManager.get().getApiCredential(this, domain);
    }

    @Override
    public void onRequestSaveUpdateCredential(ApiCredential credential) {
        CredentialManager.get().setApiCredential(credential);
    }

    @Override
    public void onConfirmSaveUpdate(ApiCredential credential) {
        CredentialManager.get().updateApiCredential(this);
    }

    //endregion MainContract.ManageCredential

    //region --------- Utility ---------
    private void showProgress() {
        // onKeyDown checks this overlay's visibility to decide whether to cancel the manager's
        // pending work.
        progress.setVisibility(android.view.View.VISIBLE);
    }

    private void hideProgress() {
        progress.setVisibility(android.view.View.GONE);
    }
    //endregion --------- Utility ---------
}//end of class
