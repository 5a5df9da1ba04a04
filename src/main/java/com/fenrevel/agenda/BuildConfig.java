package com.fenrevel.agenda;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
