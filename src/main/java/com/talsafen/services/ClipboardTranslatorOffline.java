/*
 * Clipboard translator of the offline product line (PMTProjActivity): translates with the
 * application's connector (PMTApplication.getConnector), which chooses the offline engine itself.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.promtservicelib.IPromtConnector;

public class ClipboardTranslatorOffline extends ClipboardTranslator {

	@Override
	public IPromtConnector getConnector(final Context context) {
		final Context appContext = context.getApplicationContext();
		return ((PMTApplication) appContext).getConnector(appContext);
	}
}
