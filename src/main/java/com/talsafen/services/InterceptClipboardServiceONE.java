/*
 * The clipboard-translation service of the ONE application. It is InterceptClipboardService
 * itself; start and stop only name this class, which is the one service the manifest declares.
 */
package com.talsafen.services;

import android.content.Context;
import android.content.Intent;

public class InterceptClipboardServiceONE extends InterceptClipboardService {

	/**
	 * Stores the translator even when the service is not started, then starts the service only if
	 * the opt-in preference is on. Failures are logged, never thrown to the caller.
	 */
	public static void start(final Context context, ClipboardTranslator translator) {
		log("start");
		try {
			setTranslator(translator);
			if (isSupport() && checkSettings(context)) {
				Intent i = new Intent(context, InterceptClipboardServiceONE.class);
				context.startService(i);
			}
		} catch(Exception e) {
			log(e);
		}
	}

	public static void stop(final Context context) {
		log("stop");
		try {
			Intent i = new Intent(context, InterceptClipboardServiceONE.class);
			context.stopService(i);
		} catch(Exception e) {
			log(e);
		}
	}
}
