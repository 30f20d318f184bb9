/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

public interface ResultCallback<R extends Result> {
    void onResult(@NonNull R result);
}
