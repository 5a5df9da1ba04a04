/*
 * Passes intent URI parsing straight to APIWrapper.
 */
package com.evvefen.android.agenda.compat;

import android.content.Intent;

import java.net.URISyntaxException;

/**
 * The widget's name for APIWrapper.parseUri.
 */
public class APIHelper {

    public static Intent parseIntent(String uri, int flags) throws URISyntaxException {
        return APIWrapper.parseUri(uri, flags);
    }
}
