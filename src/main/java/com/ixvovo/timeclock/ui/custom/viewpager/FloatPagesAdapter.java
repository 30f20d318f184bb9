package com.ixvovo.timeclock.ui.custom.viewpager;

import androidx.fragment.app.FragmentManager;

import com.ixvovo.timeclock.common.Const;
import com.ixvovo.timeclock.model.WebPage;

/**
 * Pages float around home: a page that isLeft stands on its left, any other on its right, each
 * new one at the outer end of its side.
 */
public class FloatPagesAdapter extends PagesAdapter {

    public FloatPagesAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Returns the new page's position.
     */
    public int addPage(WebPage webPage) {
        return addPage(webPage.isLeft() ? 0 : getCount(), webPage);
    }

    public int getHomePageIndex() {
        return pages.indexOf(WebPage.parse(Const.HOME_PAGE));
    }

    /**
     * Returns the position to show once the page is gone: its neighbour on home's side.
     */
    @Override
    public int removePage(WebPage webPage) {
        int position = super.removePage(webPage);
        int home = getHomePageIndex();
        if (position < 0) {
            return home;
        }
        return position > home ? position - 1 : position;
    }
}
