package com.ixvovo.timeclock.core;

import android.os.Bundle;

import com.ixvovo.timeclock.model.InjectionRule;
import com.ixvovo.timeclock.model.WebPage;

import java.util.ArrayList;

public class InjectionManager implements ApiInjection {

    private final static String TAG = InjectionManager.class.getSimpleName();
    public static final boolean DEBUG = false;
    private static InjectionManager instance;

    private ArrayList<InjectionRule> injectionRuleList;

    public static InjectionManager get() {
        if (instance == null) {
            instance = new InjectionManager();
        }
        return instance;
    }

    private InjectionManager() {
        injectionRuleList = new ArrayList<>();
    }

    @Override
    public void addInjectionRule(String url, String head, String body) {
        injectionRuleList.add(new InjectionRule(url, head, body));
    }

    @Override
    public void addIgnoreXFrameRule(String url) {
        injectionRuleList.add(new InjectionRule(url, true));
    }

    @Override
    public void clearRules(String jsonWebPage) {
        injectionRuleList.clear();
    }

    public void clearAllRules() {
        injectionRuleList.clear();
    }

    public void saveState(Bundle outState) {
        outState.putParcelableArrayList("injectionRules", injectionRuleList);
    }

    public void restoreState(Bundle savedInstanceState) {
        injectionRuleList = savedInstanceState.getParcelableArrayList("injectionRules");
    }

    public void wrapWebPage(WebPage webPage) {
        synchronized (injectionRuleList) {
            for (InjectionRule injectionRule: injectionRuleList) {
                if (webPage.getUri().toString().toLowerCase().contains(injectionRule.getUrl().toLowerCase())) {
                    // A rule without the mark, such as an injection rule, leaves the page's mark.
                    webPage.setIgnoreXFrame(webPage.isIgnoreXFrame() || injectionRule.isIgnoreXFrame());
                    if (injectionRule.getHead() != null || injectionRule.getBody() != null) {
                        webPage.addInjectionRule(injectionRule);
                    }
                }
            }
        }
    }
}
