package com.ixvovo.timeclock.ui.custom.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that hands its vertical drags to a nested scrolling parent, such as
 * SwipeRefreshLayout, through the platform's nested scrolling (API 21).
 */
public class NestedScrollWebView extends WebView {

    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private int lastY;

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int eventY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastY - eventY;
                lastY = eventY;
                // The parent may take part of the drag first; the page scrolls by the rest.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                }
                int oldScrollY = getScrollY();
                boolean handled = super.onTouchEvent(ev);
                int scrolledY = getScrollY() - oldScrollY;
                dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, scrollOffset);
                return handled;
            default:
                stopNestedScroll();
                return super.onTouchEvent(ev);
        }
    }
}
