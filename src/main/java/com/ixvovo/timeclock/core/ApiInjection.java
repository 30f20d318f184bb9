package com.ixvovo.timeclock.core;

public interface ApiInjection {
    void addInjectionRule(String url, String head, String body);
    void addIgnoreXFrameRule(String url);
    void clearRules(String url);
}
