package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend in the shape of the Google Analytics v1 tracker (a session per tracking id, events with
 * custom variables and page views, queued hits sent every dispatch period), with no Analytics
 * SDK: a dispatch writes the queued hits to the log. While the period is -1 (offline) hits stay
 * queued until a period is set again.
 */
public class TrackerV1 implements ITracker
{
	private static final String TAG = "TrackerV1";

	private final String trackingId;
	private final List<String> hits = new ArrayList<String>();
	private boolean sessionStarted;
	/** Seconds between dispatches, 0 sends each hit at once, -1 holds the hits. */
	private int dispatchPeriod = 0;
	private long lastDispatch;

	public TrackerV1(String trackingId, Context context)
	{
		this.trackingId = trackingId;
	}

	@Override
	public synchronized void send(String category, String action, String label, long value, ArrayList<CustomVar> vars)
	{
		StringBuilder hit = new StringBuilder("event ").append(category).append('/').append(action).append('/')
				.append(label).append('/').append(value);
		if (vars != null)
			for (CustomVar var : vars)
				hit.append(" cv").append(var.index).append('[').append(var.scope).append("] ")
						.append(var.name).append('=').append(var.value);
		addHit(hit.toString());
	}

	@Override
	public synchronized void sendScreen(Activity activity, String screen)
	{
		addHit(getScreenHitType() + " /" + screen);
	}

	/** The kind of hit a screen gives: a page view in v1. */
	protected String getScreenHitType()
	{
		return "pageview";
	}

	@Override
	public synchronized void close()
	{
		endSession();
	}

	@Override
	public synchronized void endSession()
	{
		if (dispatchPeriod >= 0)
			dispatch();
		sessionStarted = false;
	}

	@Override
	public synchronized void setDispatchPeriod(int period)
	{
		dispatchPeriod = period;
		if (period >= 0)
			dispatch();
	}

	@Override
	public synchronized void startSession()
	{
		sessionStarted = true;
		Log.d(TAG, "session started for " + trackingId);
	}

	private void addHit(String hit)
	{
		if (!sessionStarted)
			startSession();
		hits.add(hit);
		if (dispatchPeriod >= 0 && System.currentTimeMillis() - lastDispatch >= dispatchPeriod * 1000L)
			dispatch();
	}

	private void dispatch()
	{
		for (String hit : hits)
			Log.d(TAG, trackingId + ": " + hit);
		hits.clear();
		lastDispatch = System.currentTimeMillis();
	}
}
