/*
 * Serves Touchdown tablet tasks with all of Touchdown's query and reading code. Only the
 * TaskProvider returned here differs, and the inherited methods use it.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;

import com.evvefen.android.provider.task.TaskProvider;

/**
 * Touchdown for tablets shares Touchdown's URIs and columns; only the provider its tasks carry differs.
 */
public class TouchdownTabTaskProviderService extends TouchdownTaskProviderService {

	public TouchdownTabTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.TOUCHDOWN_TAB;
	}
}
