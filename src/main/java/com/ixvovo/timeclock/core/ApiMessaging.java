package com.ixvovo.timeclock.core;

public interface ApiMessaging {
    void clearMessage();
    void sendMessage(String message);
    void receiveMessage();
    void portPostMessage(String message);
}
