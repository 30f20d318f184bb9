/*
 * Declares what a page screen's view adds to the shared base view: setting up a toolbar for a
 * WebPage, getting that toolbar back, and handling menu item selection.
 */
package com.ixvovo.timeclock.ui.page;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.ui.MainContract;

public interface PageContract {
    public interface View extends MainContract.BaseView {
        void setupToolbar(Toolbar toolbar, WebPage webPage);

        Toolbar getToolbar();

        boolean onMenuItemSelected(MenuItem item);
    }
}
