/*
 * The clipboard-translation service of the ONE application. It is InterceptClipboardService
 * itself; start and stop only name this class, which is the one service the manifest declares.
 */
package com.talsafen.services;

import android.content.Context;

public class InterceptClipboardServiceONE extends InterceptClipboardService {

	public static void start(final Context context, ClipboardTranslator translator) {
		start(context, translator, InterceptClipboardServiceONE.class);
	}

	public static void stop(final Context context) {
		stop(context, InterceptClipboardServiceONE.class);
	}
}
