/*
 * Sets up a WebView with JavaScript, DOM storage and pinch zoom, and reports touch patterns to two
 * optional listeners. Each single-finger touch down counts towards a run of quick taps and
 * disables paging through the paging listener. Touch up and any over-scroll enable paging again.
 * Ten downs, each under 500 ms after the one before, fire the ten-click listener once. setWebPage
 * later switches wide viewport and overview mode to suit each page.
 */
package com.ixvovo.timeclock.ui.custom.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixvovo.timeclock.model.WebPage;

/**
 * Customized WebView
 */
public class MagicWebView extends NestedScrollWebView {

    private static final String TAG = MagicWebView.class.getSimpleName();

    /**
     * Largest gap in milliseconds between two touch downs that still continues a tap run; a longer
     * gap starts the count again at zero.
     */
    private static final int     CLICK_DURATION = 500;

    private OnTenClickListener tenClickListener;
    private OnPagingListener   onPagingListener;
    /**
     * Time of the last touch down, compared with the next one in checkClick.
     */
    private long lastClickMillisTime = 0;
    /**
     * Quick repeats after the first tap of the current run, so the tenth quick tap brings it to 9.
     */
    private long clickCount          = 0;

    private boolean   isPageLoaded = true;

    public interface OnTenClickListener {

        void onTenClicks();

    }

    public interface OnPagingListener
    {
        void onPagingEnabled(boolean pagingEnable);
    }

    //---------------------------------------------------------------------------------------
    public MagicWebView(Context context) {
        this( context, null );
    }

    //---------------------------------------------------------------------------------------
    public MagicWebView(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }

    //---------------------------------------------------------------------------------------
    public MagicWebView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );

        requestFocus( View.FOCUS_DOWN );
        requestFocusFromTouch();
        // Settings are applied here because both shorter constructors delegate to this one.
        setupSettings();
    }

    //---------------------------------------------------------------------------------------
    public void setWebPage(WebPage webPage) {

        // Both settings follow the page's viewport flag together and override the false defaults
        // from setupSettings; webPage must not be null.
        getSettings().setLoadWithOverviewMode( webPage.isViewPortEnabled() );
        getSettings().setUseWideViewPort( webPage.isViewPortEnabled() );

    }

    //---------------------------------------------------------------------------------------
    private void setupSettings() {
        getSettings().setJavaScriptEnabled( true );
        getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        getSettings().setDomStorageEnabled( true );
        getSettings().setSupportMultipleWindows( false );
        // Compatibility mode lets a secure page load some insecure content, as WebView decides.
        getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
        getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
        getSettings().setBuiltInZoomControls( true );
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        getSettings().setDisplayZoomControls( false );

        getSettings().setLoadWithOverviewMode( false );
        getSettings().setUseWideViewPort( false );

        setSoundEffectsEnabled( true );
        setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
    }


    //---------------------------------------------------------------------------------------
    public void setOnTenClickListener(OnTenClickListener tenClickListener) {
        this.tenClickListener = tenClickListener;
    }

    //---------------------------------------------------------------------------------------
    public void setOnPagingListener(OnPagingListener onPagingListener) {
        this.onPagingListener = onPagingListener;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Reaching a scroll edge enables paging again, even while a finger is still down.
        if ( onPagingListener != null )
            onPagingListener.onPagingEnabled(true);

        super.onOverScrolled( scrollX, scrollY, clampedX, clampedY );
    }

    //---------------------------------------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // getAction is not masked, so secondary-pointer downs and ups carry other values and take
        // the default branch; returning true for down and up claims those events for this view.
        switch ( ev.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
                checkClick(); // Increase click count
                if ( onPagingListener != null )
                    onPagingListener.onPagingEnabled(false); // disable paging

                return true;

            case MotionEvent.ACTION_UP:
                if ( onPagingListener != null )
                    onPagingListener.onPagingEnabled(true); // enable paging

                return true;

            default:
                return super.onInterceptTouchEvent( ev );
        }
    }

    //---------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        // Only single-pointer downs and ups match here, since secondary-pointer actions have other
        // values.
        if ( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP )
        {
            if ( !hasFocus() )
                requestFocus();
        }

        return super.onTouchEvent( event );
    }

    //---------------------------------------------------------------------------------------
    private void checkClick() {

        // A down within 500 ms of the previous one extends the run; a slower one resets it to
        // zero.
        if ( System.currentTimeMillis() - lastClickMillisTime < CLICK_DURATION )
            clickCount++;

        else
            clickCount = 0;

        // Downs at 0, 300, 600 … 2700 ms give counts 0 to 9 and fire once; an eleventh quick tap
        // makes 10 and does not fire again.
        if ( clickCount == 9 && tenClickListener != null)
            tenClickListener.onTenClicks();

        // The time is read again after the listener returns, so a slow listener moves the start of
        // the next gap later.
        lastClickMillisTime = System.currentTimeMillis();

    }
}
