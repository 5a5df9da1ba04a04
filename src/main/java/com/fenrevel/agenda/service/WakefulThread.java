/*
 * Thread that carries a wake lock handed in by its creator and releases it when the work calls
 * onPostExecute.
 */
package com.fenrevel.agenda.service;

import android.os.PowerManager;

/**
 * A thread that holds a wake lock while it works. The work calls onPostExecute when it is done,
 * which releases the lock and, once nothing holds it any more, calls onUnlocked.
 */
public class WakefulThread extends Thread {
	private final PowerManager.WakeLock mLock;

	public WakefulThread(PowerManager.WakeLock lock, String name) {
		super(name);
		mLock = lock;
	}

	/**
	 * Releasing once may leave a reference-counted lock still held. Example: with two acquires,
	 * the first call releases one, and onUnlocked waits for the second.
	 */
	protected void onPostExecute() {
		if (mLock.isHeld()) {
			mLock.release();
		}
		if (!mLock.isHeld()) {
			onUnlocked();
		}
	}

	protected void onUnlocked() {
	}
}
