package com.ixvovo.timeclock.core;

public interface IApiInterface extends ApiMessaging, ApiInjection, ApiAction, IApiCredential {
    void openNewPage(String url, String parameters);
    void goHome(boolean left);
    void closePage();
    void refresh();
    void hideWebPage();
    void changeDomain(String domain);
}
