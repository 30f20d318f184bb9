package com.ixvovo.timeclock.core;

public interface ApiAction {
    void setActionEnabled(boolean enabled);
}
