package com.evvefen.android.agenda.resources;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
