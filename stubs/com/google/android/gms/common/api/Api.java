/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.common.api;

/**
 * Names an API that a client adds; O is the type of its options.
 */
public final class Api<O> {
}
