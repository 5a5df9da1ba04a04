/*
 * Wraps android.util.Log's debug, info and error calls behind the compile-time constant LOG, so
 * while LOG is false every method returns without logging anything.
 */
package com.evvefen.android.agenda;

import android.util.Log;

public class ALog {

    private static final boolean LOG = false;
    /**
     * The one-argument overloads log under this empty tag.
     */
    private static final String NO_TAG = "";

    public static void d(String msg) {
        if (LOG) {
            Log.d(NO_TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String msg) {
        if (LOG) {
            Log.i(NO_TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        if (LOG) {
            Log.e(NO_TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG) {
            Log.e(tag, msg);
        }
    }
}
