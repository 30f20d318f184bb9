/*
 * Sets up process-wide state at startup: keeps a static self reference, builds the preferences
 * wrapper and initialises the event bus.
 */
package com.ixvovo.timeclock;

import android.app.Application;

import com.ixvovo.timeclock.common.RxBus;
import com.ixvovo.timeclock.common.SharedManager;

public class App extends Application {

    private SharedManager sharedManager;
    private static App self;

    public void onCreate() {
        super.onCreate();
        self = this;
        sharedManager = new SharedManager(getApplicationContext());
        RxBus.init();
    }

    /**
     * Usable only after onCreate has run, since self and sharedManager are assigned there.
     */
    public static SharedManager getPreferences() {
        return self.sharedManager;
    }
}
