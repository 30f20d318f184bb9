/*
 * Stores and reads one message string in the app's private shared preferences file, under the key
 * from Const.
 */
package com.ixvovo.timeclock.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedManager {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public SharedManager(Context context) {
        pref = context.getSharedPreferences("OrderMagicPreferences", Context.MODE_PRIVATE);
    }

    public void setMessage(String message) {
        editor = pref.edit();
        editor.putString(Const.Preferences.Message, message);
        // apply() writes to disk asynchronously, but getMessage sees the new value at once.
        editor.apply();
    }

    public String getMessage() {
        // Returns null when no message has been stored yet.
        return pref.getString(Const.Preferences.Message, null);
    }
}
