package com.talsafen.analytics;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Analytics backend behind the Tracker facade (HwTracker sends to Huawei analytics).
 */
public interface ITracker {

	/**
	 * Sends one event; vars are the custom variables (dimensions) attached to it.
	 */
	void send(String category, String action, String label, long value, ArrayList<CustomVar> vars);

	void sendScreen(Activity activity, String screen);

	void close();

	void endSession();

	/**
	 * @param period seconds between dispatches of queued events; -1 holds them (offline)
	 */
	void setDispatchPeriod(int period);

	void startSession();
}
