/*
 * Contracts between the main activity and its pages: View holds the navigation calls that pages
 * make on the activity, BaseView what every page must offer, and ManageCredential the steps of the
 * credential flow.
 */
package com.ixvovo.timeclock.ui;

import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvovo.timeclock.core.ApiInjection;
import com.ixvovo.timeclock.model.ApiCredential;
import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.model.enums.EActionFrom;
import com.ixvovo.timeclock.ui.custom.webview.MagicWebView;

public interface MainContract {

    interface View {

        void openNewPage(WebPage webPage);

        void goHome(boolean left, EActionFrom actionFrom);

        void closePage(WebPage webPage, EActionFrom actionFrom);

        void closeApplication();

        ApiInjection getInjectionListener();

        BaseView getCurrentPage();
    }


    interface BaseView {
        /**
         * Returns the navigation contract of the hosting activity.
         */
        View getMainView();
        /**
         * actionFrom tells the page why it is now shown: a swipe, a new page, or a reason given to
         * goHome or closePage.
         */
        void gotFocus(EActionFrom actionFrom);
        void lostFocus();
        void setupWebView(MagicWebView webView, WebPage webPage);
        void setupSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout);
        void portReceiveMessage(String message);
        void onSaveInstanceState(Bundle outState);
        void onViewStateRestored(Bundle savedInstanceState);
        /**
         * True means the page handled back, and the activity then skips its own key handling.
         */
        boolean onBackPressed();
        /**
         * Receives the answer that onResponseCredential sends to the page that asked.
         */
        void sendApiCredential(ApiCredential credential);
    } // BaseView


    interface ManageCredential {
        /**
         * The domain selects which stored credential to fetch.
         */
        void onRequestCredential(String domain);
        void onRequestSaveUpdateCredential(ApiCredential credential);
        void onResponseCredential(ApiCredential credential);
        void onConfirmSaveUpdate(ApiCredential credential);
    }
}//end of interface
