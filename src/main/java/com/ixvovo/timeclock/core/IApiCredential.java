package com.ixvovo.timeclock.core;

public interface IApiCredential {
    void requestCredential(String id, String domain);
    void requestSaveCredential(String id, String username, String password, String domain);
    void requestUpdateCredential(String id, String oldUsername, String username, String password, String domain);
    void confirmSaveUpdate();
}
