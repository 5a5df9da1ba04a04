/*
 * Measures elapsed wall-clock time with System.currentTimeMillis. reset marks the start. Each
 * formattedCheckpoint logs and then advances the last mark. formattedTotal reads from the start
 * without moving either mark.
 */
package com.fenrevel.agenda.util;

import android.util.Log;

/**
 * Times the steps of a piece of work. A checkpoint logs the time since the checkpoint before it,
 * the total logs the time since reset; either kind of line can be switched off.
 */
public class Tracer {

	private final boolean mLogCheckpoints;
	private final boolean mLogTotal;
	private long mStart;
	private long mLast;

	public Tracer(boolean logCheckpoints, boolean logTotal) {
		mLogCheckpoints = logCheckpoints;
		mLogTotal = logTotal;
		reset();
	}

	public void reset() {
		mStart = System.currentTimeMillis();
		mLast = mStart;
	}

	/**
	 * Logs format with its %s replaced by the time since the last checkpoint, e.g. "12ms".
	 */
	public void formattedCheckpoint(String tag, String format) {
		long now = System.currentTimeMillis();
		if (mLogCheckpoints)
			Log.d(tag, String.format(format, (now - mLast) + "ms"));
		// mLast advances even when checkpoints aren't logged, so the next checkpoint still
		// measures only its own step.
		mLast = now;
	}

	/**
	 * Logs format with its %s replaced by the time since reset.
	 */
	public void formattedTotal(String tag, String format) {
		if (mLogTotal)
			Log.d(tag, String.format(format, (System.currentTimeMillis() - mStart) + "ms"));
	}
}
