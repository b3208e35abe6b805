package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Backend in the shape of Firebase Analytics (logEvent(name, params), setCurrentScreen), as
 * HwTracker is for Huawei analytics, but with no Firebase SDK: each event is written to the log.
 */
public class TrackerFirebase implements ITracker
{
	private static final String TAG = "TrackerFirebase";

	/** The event Firebase logs for setCurrentScreen. */
	public static final String EVENT_SCREEN_VIEW = "screen_view";

	public TrackerFirebase(Context context)
	{
	}

	@Override
	public void send(String category, String action, String label, long value, ArrayList<CustomVar> vars)
	{
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("label", label);
		bundle.putLong("value", value);
		// The custom variables go along as parameters named after the variable.
		if (vars != null)
			for (CustomVar var : vars)
				bundle.putString(var.name, var.value);
		logEvent(category, bundle);
	}

	@Override
	public void sendScreen(Activity activity, String screen)
	{
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", screen);
		bundle.putString("screen_class", activity == null ? null : activity.getClass().getSimpleName());
		logEvent(EVENT_SCREEN_VIEW, bundle);
	}

	private static void logEvent(String name, Bundle params)
	{
		Log.d(TAG, name + " " + params);
	}

	// Firebase sends by itself and has no sessions to start or end.

	@Override
	public void close()
	{

	}

	@Override
	public void endSession()
	{

	}

	@Override
	public void setDispatchPeriod(int period)
	{

	}

	@Override
	public void startSession()
	{

	}
}
