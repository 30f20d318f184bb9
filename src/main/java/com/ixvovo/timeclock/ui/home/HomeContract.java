/*
 * Declares the home screen's two domain dialogs on top of the shared base view contract.
 */
package com.ixvovo.timeclock.ui.home;

import com.ixvovo.timeclock.ui.MainContract;

public interface HomeContract {
    public interface View extends MainContract.BaseView {
        void showCustomDomainDialog();

        void showDomainChooseDialog();
    }
}
