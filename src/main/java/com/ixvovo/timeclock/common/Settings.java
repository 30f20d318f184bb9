/*
 * Declares an empty class with no fields, methods or state.
 */
package com.ixvovo.timeclock.common;

public class Settings {
}
