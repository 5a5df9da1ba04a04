package com.evvefen.android.agenda;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
