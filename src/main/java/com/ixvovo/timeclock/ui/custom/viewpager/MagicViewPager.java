/*
 * Gates both touch paths of ViewPager on one flag: with it off, neither interception nor the
 * pager's own touch handling runs, so child views keep every touch.
 */
package com.ixvovo.timeclock.ui.custom.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem works either way.
 */
public class MagicViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public MagicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so with paging off super is not called at all and the pager never starts
        // tracking a drag it could later claim.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
