package com.ixvovo.timeclock.core;

public interface IApiCredential {
    void requestCredential(String domain, String username);
    void requestSaveCredential(String domain, String username, String password, String jsonWebPage);
    void requestUpdateCredential(String domain, String oldUsername, String oldPassword, String newUsername, String newPassword);
    void confirmSaveUpdate();
}
