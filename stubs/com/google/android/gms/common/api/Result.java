/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
