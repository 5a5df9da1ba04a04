/*
 * Static pass-throughs to Intent's URI conversion in both directions.
 */
package com.evvefen.android.agenda.compat;

import android.content.Intent;

import java.net.URISyntaxException;

/**
 * Keeps the intent URI calls of API level 4 out of the callers, which test the SDK level before
 * calling here.
 */
public class APIWrapper {

    public static String toUri(Intent intent, int flags) throws URISyntaxException {
        return intent.toUri(flags);
    }

    public static Intent parseUri(String uri, int flags) throws URISyntaxException {
        return Intent.parseUri(uri, flags);
    }
}
