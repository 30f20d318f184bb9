/*
 * Holds string constants shared across the app: intent extra keys, a preferences key, an API name,
 * local asset pages for offline display, the production address and the crash report recipient.
 */
package com.ixvovo.timeclock.common;

public class Const {
    public static class Extra {
        public static final String WebPage = "web_page";
        public static String Adapter = "adapter";
        public static String ViewPager = "container";
        public static String InjectionRules = "injection_rules";
        public static String ActionState = "action_state";
    }

    public static class Preferences {
        /**
         * Key under which SharedManager stores its single message string.
         */
        public static final String Message = "message";
    }

    public static class API{
        public static final String Name = "Native";
    }

    public static final String HOME_PAGE = "home";
    public static final String URL_NO_CONNECTION = "file:///android_asset/no_connection.html";
    public static final String URL_NO_CONNECTION_NO_TITLE = "file:///android_asset/no_connection_no_title.html";
    public static final String URL_PRODUCTION = "https://service.example";
    public static final String CRASH_REPORT_EMAIL = "reports@example.com";
}
