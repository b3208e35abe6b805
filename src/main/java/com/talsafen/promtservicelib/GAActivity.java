package com.talsafen.promtservicelib;

import androidx.appcompat.app.AppCompatActivity;

import com.talsafen.analytics.Tracker;

/**
 * Base activity of the app's screens: an AppCompatActivity that opens an analytics session while
 * it is started. Screens report themselves with Tracker.eventShowScreen and count themselves in
 * ActivityLifeCounter on their own.
 */
public class GAActivity extends AppCompatActivity {

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.startSession();
	}

	@Override
	protected void onStop() {
		Tracker.endSession();
		super.onStop();
	}
}
