/*
 * The small window of the ONE application that translates text selected in another application
 * (PROCESS_TEXT): TextActivityBase with the application's clipboard translator and service.
 * "Open in the app" hands the text to the launcher activity, as the clipboard notification does.
 */
package com.talsafen.pmtappfree;

import android.content.Intent;

import com.talsafen.offlinelib.TextActivityBase;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

public class TextActivityONE extends TextActivityBase {

	@Override
	protected void runApplication(String str) {
		final Intent intent = PMTUtils.getShareIntent(this, str, true);
		intent.putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
		// the translator opens in its own task, not in the one of the application the text came from
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	protected ClipboardTranslator getClipboardTranslator() {
		return new ClipboardTranslatorONE();
	}

	@Override
	protected void stopClipboardService() {
		InterceptClipboardServiceONE.stop(this);
	}

	@Override
	protected void startClipboardService() {
		InterceptClipboardServiceONE.start(this, getClipboardTranslator());
	}
}
