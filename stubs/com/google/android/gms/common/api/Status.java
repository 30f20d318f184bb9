/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= CommonStatusCodes.SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /**
     * The stand-in's statuses carry no resolution, so there is nothing to start.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
