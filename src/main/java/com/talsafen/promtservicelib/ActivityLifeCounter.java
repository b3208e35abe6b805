package com.talsafen.promtservicelib;

/**
 * Counts the app's started activities. Each activity calls onStart from its onStart and onStop
 * from its onStop, so the count is above zero while any of them is on screen.
 */
public class ActivityLifeCounter {
	private static int mStarted = 0;

	public static synchronized void onStart() {
		mStarted++;
	}

	public static synchronized void onStop() {
		if (mStarted > 0)
			mStarted--;
	}

	/**
	 * True while at least one activity of the app is started (visible).
	 */
	public static synchronized boolean isApplicationVisible() {
		return mStarted > 0;
	}
}
