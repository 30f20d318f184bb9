/*
 * Shows the app's home web page in a retained fragment and connects that page to native code.
 * setupWebView installs the web view client and exposes a bridge object to page script as Native,
 * and the page's calls come back through the IApiInterface methods here. Those methods pass work
 * to the hosting activity, the client's callbacks, app preferences or RxBus. Messages meant for
 * the home page arrive through an RxBus subscription that is opened in onCreate and disposed in
 * onDestroy. The initial load, refresh and changeDomain show the refresh spinner, and the client's
 * page-finished handler hides it.
 */
package com.ixvovo.timeclock.ui.home;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvovo.timeclock.App;
import com.ixvovo.timeclock.R;
import com.ixvovo.timeclock.common.RxBus;
import com.ixvovo.timeclock.common.Utils;
import com.ixvovo.timeclock.core.IApiInterface;
import com.ixvovo.timeclock.core.InjectionManager;
import com.ixvovo.timeclock.core.WebIApiCallback;
import com.ixvovo.timeclock.model.ApiCredential;
import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.model.enums.EActionFrom;
import com.ixvovo.timeclock.ui.MainContract;
import com.ixvovo.timeclock.ui.custom.viewpager.MagicViewPager;
import com.ixvovo.timeclock.ui.custom.webview.MagicWebView;
import com.ixvovo.timeclock.ui.custom.webview.MagicWebViewClient;

import io.reactivex.disposables.Disposable;

public class HomeFragment extends Fragment implements HomeContract.View, IApiInterface {
    private static final String TAG = HomeFragment.class.getSimpleName();

    private MagicViewPager viewPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MagicWebView webView;
    /**
     * Created once in onCreate and kept across view rebuilds, because the instance is retained;
     * the focus and credential callbacks skip their work while it is null.
     */
    private MagicWebViewClient webViewClient;
    /**
     * Bridge exposed to page script in setupWebView; it is built with this fragment as its
     * argument.
     */
    private WebIApiCallback webApiCallback;
    /**
     * Held so that onDestroy can end the subscription.
     */
    private Disposable portPostMessageDisposable;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        webApiCallback = new WebIApiCallback(this);
        webViewClient = new MagicWebViewClient();
        // The subscription is made here rather than in view setup, so the retained fragment keeps
        // a single subscription for its whole life; each message goes to portReceiveMessage.
        portPostMessageDisposable = RxBus.receiveMessageToHome().subscribe(this::portReceiveMessage);

        // The client, bridge and subscription survive configuration changes while only the view is
        // rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops portReceiveMessage from reaching a destroyed fragment's web view.
        portPostMessageDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inside a MagicViewPager the container is kept so the page can switch swiping on or off;
        // anywhere else viewPager stays null and the paging listener does nothing.
        if (container instanceof MagicViewPager) {
            viewPager = (MagicViewPager) container;
        }

        // attachToRoot is false because the fragment's view is attached to the container by the
        // framework.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        webView = view.findViewById(R.id.webView);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set up before any load so that the spinner colors and the disabled pull gesture are
        // already in place.
        setupSwipeRefreshLayout(swipeRefreshLayout);

        WebPage webPage = WebPage.parse("https://timeclock.example");
        setupWebView(webView, webPage);

        // enable remote debugging
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // load content if it wasn't loaded yet
        if (savedInstanceState == null) {
            // The page-finished handler set in setupWebView hides this spinner; after recreation
            // the page comes back through onViewStateRestored instead of a new load.
            swipeRefreshLayout.setRefreshing(true);
            webView.loadUrl(webPage.getUri().toString());
        }

        webView.setOnPagingListener(enabled -> {
            Log.d(TAG, "Set PagindEnabledListener: " + enabled);
            if (viewPager != null) {
                // The flag from the web view is passed straight to the pager, so false stops page
                // swiping until the web view reports true again.
                viewPager.setPagingEnabled(enabled);
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onViewCreated, which skipped loading because the bundle was non-null, and
            // brings back the history saved in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public MainContract.View getMainView() {
        // The cast throws ClassCastException if the host activity does not implement
        // MainContract.View.
        return (MainContract.View) getActivity();
    }

    @Override
    public void setupWebView(MagicWebView webView, WebPage webPage) {
        // The client keeps the current WebPage, and the URL change listener below replaces it on
        // each navigation.
        webViewClient.setWebPage(webPage);
        webView.setWebViewClient(webViewClient);
        // Page script reaches webApiCallback under the global name Native.
        webView.addJavascriptInterface(webApiCallback, "Native");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill setting exists only from API 26, so older devices skip it.
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        webViewClient.setOnPageFinished((mainWebView, url) -> {
            // Hides the spinner that was shown for the initial load, refresh or changeDomain once
            // a page finishes.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        webViewClient.setOnUrlChangeListener(url -> {
            Log.i(TAG, "HomeFragment Change web page to: " + url);
            // A fresh WebPage wraps each new URL so that the client always describes the page now
            // shown.
            webViewClient.setWebPage(new WebPage(url));
        });
        // Passing null makes changeDomain open the domain list.
        webView.setOnTenClickListener(() -> changeDomain(null));
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    public void setupSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(
                R.color.primary, R.color.accent);
        // The pull gesture is turned off, so only code shows the spinner; the reload listener
        // stays registered in case the layout is enabled.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the web view used the back press to go to its previous page, and false
        // at the start of its history so the caller can handle it.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void portReceiveMessage(String message) {
        // Hands each RxBus message to the client for delivery into the home web view.
        webViewClient.portMessageListener(webView, message);
    }

    @Override
    public void gotFocus(EActionFrom actionFrom) {
        if (webViewClient != null) {
            // The null checks let these calls arrive before onCreate has built the client without
            // failing.
            webViewClient.gotFocus(webView, actionFrom);
        }
    }

    @Override
    public void lostFocus() {
        if (webViewClient != null) {
            webViewClient.lostFocus(webView);
        }
    }

    @Override
    public void sendApiCredential(ApiCredential apiCredential) {
        if (webViewClient != null) {
            webViewClient.requestCredentialCallback(webView, apiCredential);
        }
    }

    @Override
    public void openNewPage(String url, String parameters) {
        // The URL and parameters are wrapped in a WebPage, and the hosting activity opens it.
        getMainView().openNewPage(new WebPage(url, parameters));
    }

    @Override
    public void closePage() {
        // A request to close the home page closes the whole application.
        getMainView().closeApplication();
    }

    @Override
    public void goHome(boolean left) {
        // The request is tagged as coming from the API, so the activity can tell it apart from
        // other origins.
        getMainView().goHome(left, EActionFrom.API);
    }

    @Override
    public void setActionEnabled(boolean enabled) {
        //no op
    }

    @Override
    public void changeDomain(String domain) {
        // A null domain lets the user pick from a list; a given domain is checked first, and an
        // invalid one only shows a toast.
        if (domain == null) {
            showDomainChooseDialog();
        } else {
            if (!Utils.isValidUrl(domain)) {
                Toast.makeText(getContext(), "Domain: " + domain + " not valid", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getContext(), "Change to " + domain, Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(true);
            // All injection rules are cleared so that none carry over to the new domain before it
            // loads.
            InjectionManager.get().clearAllRules();
            webView.loadUrl(domain);
        }
    }

    @Override
    public void refresh() {
        // Shows the spinner before reloading so the page-finished handler has something to hide.
        swipeRefreshLayout.setRefreshing(true);
        webView.reload();
    }

    @Override
    public void addInjectionRule(String url, String head, String body) {
        // Injection and X-Frame rules are handled by the activity's injection listener, not by
        // this fragment.
        getMainView().getInjectionListener().addInjectionRule(url, head, body);
    }

    @Override
    public void addIgnoreXFrameRule(String domain) {
        getMainView().getInjectionListener().addIgnoreXFrameRule(domain);
    }

    @Override
    public void hideWebPage() {
        //no op
    }

    @Override
    public void clearRules(String domain) {
        getMainView().getInjectionListener().clearRules(domain);
    }

    @Override
    public void showDomainChooseDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_domain);
        // The two arrays are read in parallel: the entry at index which in domainsName must match
        // the same index in domainUrl, and a shorter domainUrl throws
        // ArrayIndexOutOfBoundsException.
        String[] domainsName = getResources().getStringArray(R.array.domainsName);
        String[] domains = getResources().getStringArray(R.array.domainUrl);
        builder.setItems(domainsName, (dialog, which) -> {
            dialog.dismiss();
            // An entry equal to the _custom_domain string opens the free-text dialog instead of
            // loading a site.
            if (domains[which].equals(getString(R.string._custom_domain))) {
                showCustomDomainDialog();
            } else {
                changeDomain(domains[which]);
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void showCustomDomainDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.enter_domain);

        final EditText domainInput = new EditText(getContext());
        domainInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        domainInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        domainInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        domainInput.setMaxLines(1);
        // The field starts with the https string resource, and the cursor is placed after it so
        // typing continues from there.
        domainInput.setText(R.string.https);
        domainInput.setSelection(domainInput.getText().length());

        builder.setView(domainInput);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String domain = domainInput.getText().toString();
            // The text is passed as typed; changeDomain checks it with Utils.isValidUrl and only
            // shows a toast if the check fails.
            changeDomain(domain);
        });

        builder.setNegativeButton(R.string.Cancel, (dialog, which) ->
                dialog.dismiss());

        builder.setCancelable(true);
        AlertDialog alertDialog = builder.show();

        // The listener is set after show because the positive button exists only once the dialog
        // is shown; the keyboard's Go action clicks that button, so it follows the same path as
        // OK.
        domainInput.setOnEditorActionListener((v, keyCode, keyEvent) -> {
            if (keyCode == EditorInfo.IME_ACTION_GO) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    public void clearMessage() {
        // Preferences hold a single message: sendMessage overwrites it, clearMessage sets it to
        // null, and receiveMessage reads it and passes it to the client.
        App.getPreferences().setMessage(null);
    }

    @Override
    public void sendMessage(String message) {
        App.getPreferences().setMessage(message);
    }

    @Override
    public void receiveMessage() {
        String message = App.getPreferences().getMessage();
        webViewClient.receiveMessageCallback(webView, message);
    }

    @Override
    public void portPostMessage(String message) {
        Log.d(TAG, "Home portPostMessage: " + message);
        // Outgoing port messages go to RxBus rather than into this web view.
        RxBus.portPostMessageToPage(message);
    }

    @Override
    public void requestCredential(String id, String domain) {
        // TextUtils.isEmpty is true for both null and an empty domain, so neither is published.
        if (TextUtils.isEmpty(domain)) {
            Log.d(TAG, "Domain is an id for SmartLock, and it can't be empty");
            return;
        }
        Log.d(TAG, "requestCredential: " + domain);
        RxBus.credentialRequest(domain);
    }

    @Override
    public void requestSaveCredential(String id, String username, String password, String domain) {
        // Save and update both publish through credentialSaveUpdate, with an ApiCredential built
        // from domain, username and password in that order.
        ApiCredential credential = new ApiCredential(domain, username, password);
        Log.d(TAG, "requestSaveCredential: " + credential);
        RxBus.credentialSaveUpdate(credential);
    }

    @Override
    public void requestUpdateCredential(String id, String oldUsername, String username, String password, String domain) {
        ApiCredential credential = new ApiCredential(domain, username, password);
        Log.d(TAG, "requestUpdateCredential: " + credential);
        RxBus.credentialSaveUpdate(credential);
    }

    @Override
    public void confirmSaveUpdate() {
        Log.d(TAG, "confirmSaveUpdate.");
        RxBus.credentialConfirm(new ApiCredential(""));
    }

}
