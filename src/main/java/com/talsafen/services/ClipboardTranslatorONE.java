/*
 * Clipboard translator of the ONE application: translates with the application's connector
 * (ONEApplication.getConnector), the same one the translator screen uses.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.pmtappfree.ONEApplication;
import com.talsafen.promtservicelib.IPromtConnector;

public class ClipboardTranslatorONE extends ClipboardTranslator {

	@Override
	public IPromtConnector getConnector(final Context context) {
		final Context appContext = context.getApplicationContext();
		return ((ONEApplication) appContext).getConnector(appContext);
	}
}
