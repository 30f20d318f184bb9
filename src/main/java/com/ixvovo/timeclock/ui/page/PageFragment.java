/*
 * Shows one web page in a MagicWebView inside a retained fragment, with a toolbar, pull-to-refresh
 * and a JavaScript bridge named "Native". The WebPage comes from the arguments or from saved state
 * in onCreate, and the web view client, API callback and RxBus subscription are also built there,
 * before any view exists. onCreateView inflates the layout once and hands back the same root on
 * later calls, while onViewCreated runs the setup methods each time. Messages for this page arrive
 * from RxBus in portReceiveMessage, and outgoing messages and credential requests leave through
 * RxBus or the app preferences. The cart action's enabled flag is kept in a field and saved with
 * the web view state.
 */
package com.ixvovo.timeclock.ui.page;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvovo.timeclock.App;
import com.ixvovo.timeclock.R;
import com.ixvovo.timeclock.common.Const;
import com.ixvovo.timeclock.common.RxBus;
import com.ixvovo.timeclock.common.Utils;
import com.ixvovo.timeclock.core.IApiInterface;
import com.ixvovo.timeclock.core.WebIApiCallback;
import com.ixvovo.timeclock.model.ApiCredential;
import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.model.enums.EActionFrom;
import com.ixvovo.timeclock.ui.MainContract;
import com.ixvovo.timeclock.ui.custom.viewpager.MagicViewPager;
import com.ixvovo.timeclock.ui.custom.webview.MagicWebChromeClient;
import com.ixvovo.timeclock.ui.custom.webview.MagicWebView;
import com.ixvovo.timeclock.ui.custom.webview.MagicWebViewClient;

import io.reactivex.disposables.Disposable;

public class PageFragment extends Fragment implements PageContract.View, IApiInterface {

    private final static String TAG = PageFragment.class.getSimpleName();

    private final static boolean DEBUG = false;

    private View rootView;

    private MagicViewPager viewPager;

    private Toolbar toolbar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private MagicWebView webView;

    /**
     * Set by setActionEnabled, saved under Const.Extra.ActionState, and read by both menu
     * callbacks to enable the cart item and decide whether it animates.
     */
    private boolean menuCartEnabled;

    /**
     * Needed before onViewCreated, because setupToolbar and setupWebView read it directly.
     */
    private WebPage webPage;

    private WebIApiCallback webApiCallback;

    private MagicWebViewClient webViewClient;

    /**
     * Subscribed in onCreate and disposed in onDestroy, so while the fragment exists it keeps one
     * subscription to messages sent to pages.
     */
    private Disposable portPostMessageDisposable;

    /**
     * The key "web_page" is the same key that onCreate reads and onSaveInstanceState writes.
     */
    public static PageFragment newInstance(WebPage webPage) {
        PageFragment fragment = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("web_page", webPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(getArguments() != null && getArguments().containsKey("web_page")) {
            webPage = getArguments().getParcelable("web_page");
        }
        // Runs after the arguments check, so a saved WebPage takes precedence over the one passed
        // to newInstance.
        if(savedInstanceState != null && savedInstanceState.containsKey("web_page")) {
            webPage = savedInstanceState.getParcelable("web_page");
        }

        webApiCallback = new WebIApiCallback(this);

        webViewClient = new MagicWebViewClient(webPage);

        // From here on, each message that RxBus delivers to pages reaches portReceiveMessage,
        // until onDestroy disposes the subscription.
        portPostMessageDisposable = RxBus.receiveMessageToPage().subscribe(this::portReceiveMessage);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        portPostMessageDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume to the web view; onPause below pauses it before calling
        // super.
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The pager is read again on every call, so the paging listener from setupWebView always
        // toggles swiping on the current host.
        if (container instanceof MagicViewPager) {
            viewPager = (MagicViewPager) container;
        }

        // A retained fragment keeps its root view, so returning it keeps the loaded page and its
        // history instead of inflating a blank web view.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_page, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        webView = rootView.findViewById(R.id.webView);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(toolbar, webPage);
        setupSwipeRefreshLayout(swipeRefreshLayout);
        setupWebView(webView, webPage);
        // A fresh start loads the page's URI; with saved state, onViewStateRestored restores the
        // web view's history instead.
        if (savedInstanceState == null) {
            webView.loadUrl(webPage.getUri().toString());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        webView.restoreState(savedInstanceState);

        // getBoolean falls back to false when the key is absent, which leaves the cart action
        // disabled.
        menuCartEnabled = savedInstanceState.getBoolean(Const.Extra.ActionState);
        webPage = savedInstanceState.getParcelable("web_page");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        outState.putBoolean(Const.Extra.ActionState, menuCartEnabled);
        outState.putParcelable("web_page", webPage);
    }

    @Override
    public MainContract.View getMainView() {
        // The hosting activity must implement MainContract.View, or this cast throws
        // ClassCastException.
        return (MainContract.View) getActivity();
    }

    @Override
    public void setupToolbar(Toolbar toolbar, WebPage webPage) {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(!webPage.isLeft());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(!webPage.isLeft());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        // Both the action bar and the toolbar are blanked so that only the custom toolbar_title
        // view shows text.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Toolbar Title and Action
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // A null or empty title hides the title view entirely.
        if (TextUtils.isEmpty(webPage.getTitle())) {
            toolbarTitle.setVisibility(View.GONE);
        }
        else {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(webPage.getTitle());
            if (!webPage.isShowAction() && !webPage.isLeft()) {
                //Set 56dp end margin for the center Title in Page; a retained view comes here again
                Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) toolbarTitle.getLayoutParams();
                layoutParams.setMarginEnd((int) Utils.dpToPx(56.0F, getContext()));
            }
        }
    }

    @Override
    public void setupWebView(MagicWebView webView, WebPage webPage) {
        webView.setWebPage(webPage);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new MagicWebChromeClient());
        // Exposes webApiCallback to the page's JavaScript as "Native"; the callback was built
        // around this fragment in onCreate.
        webView.addJavascriptInterface(webApiCallback, "Native");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // Every page start shows the refresh spinner, and every finish hides it if it is still
        // showing.
        webViewClient.setOnPageStarted((view, url, favicon) -> swipeRefreshLayout.setRefreshing(true));

        webViewClient.setOnPageFinished((view, url) -> {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The web view reports whether horizontal paging should be allowed, which matters only
        // when the container was a MagicViewPager.
        webView.setOnPagingListener(enable -> {
            if (viewPager != null) {
                viewPager.setPagingEnabled(enable);
            }
        });

        // Lets this web view accept cookies set by other sites.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    public void setupSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.accent);
        // 180dp in pixels; for example, a density of 2.0 gives a pull distance of 360 px before a
        // refresh starts.
        int distanceToTriggerSync = (int) (180 * getResources().getDisplayMetrics().density);
        swipeRefreshLayout.setDistanceToTriggerSync(distanceToTriggerSync);
        // A pull gesture reloads the page, and the onPageFinished handler turns the spinner off.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
    }

    @Override
    public void hideWebPage() {
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the web view's history; only at its start does it ask the activity to
        // go home, and it always returns true, so the back press is consumed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The side passed to goHome is the opposite of the page's isLeft flag.
            getMainView().goHome(!webPage.isLeft(), EActionFrom.BACK);
        }
        return true;
    }

    @Override
    public void portReceiveMessage(String message) {
        // The null check matters because the RxBus subscription is created in onCreate.
        if (webViewClient != null) {
            webViewClient.portMessageListener(webView, message);
        }
    }

    @Override
    public void gotFocus(EActionFrom eAction) {
        if (webViewClient != null) {
            webViewClient.gotFocus(webView, eAction);
        }
    }

    @Override
    public void lostFocus() {
        if (webViewClient != null) {
            webViewClient.lostFocus(webView);
        }
    }

    @Override
    public void sendApiCredential(ApiCredential credential) {
        if (webViewClient != null) {
            webViewClient.requestCredentialCallback(webView, credential);
        }
    }

    @Override
    public void addIgnoreXFrameRule(String host) {
    }

    @Override
    public void clearRules(String host) {
    }

    @Override
    public void addInjectionRule(String url, String head, String body) {
    }

    @Override
    public void changeDomain(String newDomain) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.findItem(R.id.action_put_in_cart);
        menuItem.setEnabled(menuCartEnabled);
        menuItem.setVisible(webPage.isShowAction());
        // The action view is replaced on each menu creation, and a click on a custom action view
        // does not trigger normal item selection, so the listener below routes it through
        // onMenuItemSelected.
        menuItem.setActionView(R.layout.layout_action_animation);
        MenuItemCompat.getActionView(menuItem).setOnClickListener(view -> onMenuItemSelected(menuItem));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_put_in_cart);
        menuItem.setEnabled(menuCartEnabled);
        menuItem.setVisible(webPage.isShowAction());
        MenuItemCompat.getActionView(menuItem).setEnabled(menuCartEnabled);
        MenuItemCompat.getActionView(menuItem).setVisibility(webPage.isShowAction()? View.VISIBLE : View.GONE);
        // The item animates only when it is both shown and enabled; a disabled item has any
        // running animation cleared, and a hidden but enabled item gets none.
        if (webPage.isShowAction() && menuCartEnabled) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.menu_action_anim);
            MenuItemCompat.getActionView(menuItem).startAnimation(anim);
        }
        if(!menuCartEnabled) {
            MenuItemCompat.getActionView(menuItem).clearAnimation();
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar Up button always goes home with true, unlike onBackPressed, which first
            // uses the web view history and the isLeft flag.
            case android.R.id.home:
                Log.d(TAG, "Home Button Pressed");
                getMainView().goHome(true, EActionFrom.BACK);
                return true;

            case R.id.action_put_in_cart:
                webViewClient.onAction(webView);
                return true;


        }

        return false;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void openNewPage(String url, String parameters) {
        // Builds a new WebPage from the URL and parameters and leaves opening it to the activity.
        getMainView().openNewPage(new WebPage(url, parameters));
    }

    @Override
    public void closePage() {
        // Loading is stopped first so the page does no further work while the activity closes it.
        webView.stopLoading();
        getMainView().closePage(webPage, EActionFrom.API);
    }

    @Override
    public void goHome(boolean left) {
        Log.d(TAG, "goHome(): " + left);
        getMainView().goHome(left, EActionFrom.API);
    }

    @Override
    public void refresh() {
        // A reload started from code skips the swipe gesture, so the spinner is switched on by
        // hand.
        swipeRefreshLayout.setRefreshing(true);
        webView.reload();
    }

    @Override
    public void clearMessage() {
        // Messages live in a single preferences slot: sendMessage overwrites it, clearMessage sets
        // it to null, and receiveMessage reads whatever is there, possibly null.
        App.getPreferences().setMessage(null);
    }

    @Override
    public void sendMessage(String message) {
        Log.d(TAG, "sendMessage() WebPage: " + webPage + " Message: " + message);
        App.getPreferences().setMessage(message);
    }

    @Override
    public void receiveMessage() {
        String msg = App.getPreferences().getMessage();
        // Passes the stored message, null or not, to the web view client for this page's web view.
        webViewClient.receiveMessageCallback(webView, msg);
    }

    @Override
    public void portPostMessage(String message) {
        Log.d(TAG, "Page portPostMessage: " + message);
        // Outgoing port messages go to the home screen through RxBus, the counterpart of the
        // receiveMessageToPage subscription made in onCreate.
        RxBus.portPostMessageToHome(message);
    }

    @Override
    public void setActionEnabled(boolean enabled) {
        this.menuCartEnabled = enabled;
        // When detached there is no activity, so the new value is only stored and applies the next
        // time the menu is prepared.
        if (getActivity() != null) {
            // Do invalidateOptionsMenu to update Menu Toolbar
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void requestCredential(String id, String domain) {
        // An empty or null domain is only logged, and no request is sent.
        if (TextUtils.isEmpty(domain)) {
            Log.d(TAG, "Domain is an id for SmartLock, and it can't be empty");
        } else {
            Log.d(TAG, "requestCredential: " + domain);
            RxBus.credentialRequest(domain);
        }
    }

    @Override
    public void requestSaveCredential(String id, String username, String password, String domain) {
        // The save request carries the domain, username and password, and goes out on the same
        // RxBus channel as updates.
        ApiCredential credential = new ApiCredential(domain, username, password);
        Log.d(TAG, "requestSaveCredential: " + domain);
        RxBus.credentialSaveUpdate(credential);
    }

    @Override
    public void requestUpdateCredential(String id, String oldUsername, String username, String password, String domain) {
        // An update builds its credential the same way as a save and goes out on the same channel.
        ApiCredential credential = new ApiCredential(domain, username, password);
        Log.d(TAG, "requestUpdateCredential: " + domain);
        RxBus.credentialSaveUpdate(credential);
    }

    @Override
    public void confirmSaveUpdate() {
        Log.d(TAG, "confirmSaveUpdate.");
        // The confirmation is a separate RxBus event that carries its own ApiCredential instance.
        RxBus.credentialConfirm(new ApiCredential(""));
    }

}
