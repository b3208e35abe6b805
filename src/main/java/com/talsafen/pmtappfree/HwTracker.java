/*
 * Sends the app's analytics calls to a HiAnalytics instance: send becomes an event named by the
 * category, with action, label and value in its bundle, and sendScreen records the current
 * activity under a screen name. Session, dispatch and close calls do nothing here.
 */
package com.talsafen.pmtappfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.talsafen.analytics.CustomVar;
import com.talsafen.analytics.ITracker;

import java.util.ArrayList;

public class HwTracker implements ITracker
{
	HiAnalyticsInstance mInstance;
	public HwTracker(Context context)
	{
		mInstance = HiAnalytics.getInstance(context); //context（上下文）
	}
	@Override
	public void send(String category, String action, String label, long value, ArrayList<CustomVar> vars)
	{
		Bundle bundle=new Bundle();
		bundle.putString("action", action);
		bundle.putString("label", label);
		bundle.putLong("value", value);
		// The category is used as the event name; the custom variables are not included in the
		// bundle.
		mInstance.onEvent(category, bundle );

	}

	@Override
	public void sendScreen(Activity activity, String screen)
	{
		mInstance.setCurrentActivity(activity,screen,null);
	}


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
