package com.evvefen.android.provider.task;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
