package com.ixvovo.timeclock.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public class Utils {

    public static boolean isValidUrl(String url) {
        // Null gives false. Besides web URLs, bundled asset pages such as Const.URL_NO_CONNECTION
        // pass by their prefix.
        return url != null && (Patterns.WEB_URL.matcher(url).matches() || url.startsWith("file:///android_asset/"));
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we
     *                need to convert into pixels
     * @param context Context to get resources and device specific display
     *                metrics
     * @return A float value to represent px equivalent to dp depending on
     * device density
     */
    public static float dpToPx(float dp, Context context) {
        // For example, 16 dp on a screen with density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // With nothing focused, a new unattached View stands in, and its window token is null.
        if (v == null)
            v = new View(activity);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static boolean isInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network counts when it is available even if not yet connected; no active network gives
        // false.
        return (networkInfo != null) && (networkInfo.isAvailable() || networkInfo.isConnected());
    }
}
