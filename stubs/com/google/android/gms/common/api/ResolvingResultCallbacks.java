/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.common.api;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Splits results into successes and failures. The stand-in's failures carry no resolution, so
 * each one is unresolvable and the activity and request code are not needed.
 */
public abstract class ResolvingResultCallbacks<R extends Result> implements ResultCallback<R> {

    protected ResolvingResultCallbacks(@NonNull Activity activity, int requestCode) {
    }

    @Override
    public final void onResult(@NonNull R result) {
        if (result.getStatus().isSuccess()) {
            onSuccess(result);
        } else {
            onUnresolvableFailure(result.getStatus());
        }
    }

    public abstract void onSuccess(@NonNull R result);

    public abstract void onUnresolvableFailure(@NonNull Status status);
}
