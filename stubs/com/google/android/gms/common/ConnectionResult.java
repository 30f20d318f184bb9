/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.common;

/**
 * Why a connection failed; the stand-in's connections never fail.
 */
public final class ConnectionResult {
}
