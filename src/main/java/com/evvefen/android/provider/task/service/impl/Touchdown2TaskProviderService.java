/*
 * Serves Touchdown 2 tasks with all of Touchdown's query and reading code. Only the provider, and
 * with it what getTaskProvider gives the base class, is different.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;

import com.evvefen.android.provider.task.TaskProvider;

/**
 * Touchdown 2 shares Touchdown's URIs and columns; only the provider its tasks carry differs.
 */
public class Touchdown2TaskProviderService extends TouchdownTaskProviderService {

	public Touchdown2TaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected TaskProvider getTaskProvider() {
		// The inherited code reaches the provider through this method.
		return TaskProvider.TOUCHDOWN_2;
	}
}
