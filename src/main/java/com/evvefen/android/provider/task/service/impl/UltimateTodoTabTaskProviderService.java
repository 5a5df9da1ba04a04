/*
 * Serves Ultimate To-Do tablet tasks through the inherited query and row reading. The TaskProvider
 * returned here supplies the URIs.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;

import com.evvefen.android.provider.task.TaskProvider;

/**
 * The tablet app has the same columns as Ultimate To-Do under its own URIs.
 */
public class UltimateTodoTabTaskProviderService extends UltimateTodoTaskProviderService {

	public UltimateTodoTabTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.ULTIMATE_TODO_TAB;
	}
}
