package com.talsafen.analytics;

import android.content.Context;

import com.talsafen.promtservicelib.R;

/**
 * Backend in the shape of the Google Analytics v3 tracker: as TrackerV1, but the tracking id is
 * read from the resources (ga_trackingId, as the v3 library does) and screens are app views.
 */
public class TrackerV3 extends TrackerV1
{
	public TrackerV3(Context context)
	{
		super(context.getString(R.string.ga_trackingId), context);
	}

	@Override
	protected String getScreenHitType()
	{
		return "appview";
	}
}
