package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardService;

/**
 * The settings screen (res/xml/preferences.xml). Every value lands in the preferences file
 * "PMT_FREE_SHARED_PREF_NAME", where the translator screen, the connector, the tutorial and the
 * clipboard service read them. A change of the clipboard service switch starts or stops the
 * service through StartClipboardService/StopClipboardService, which a product overrides with its
 * own service and translator; a change of the news switch updates the push channel.
 */
public class PMTPreferences extends PMTAppCompatPreferencesActivity implements Preference.OnPreferenceChangeListener {

	public static final String SHARED_PREF_NAME = "PMT_FREE_SHARED_PREF_NAME";

	static final String PREF_INTERCEPT_CLIPBOARD = "PREF_INTERCEPT_CLIPBOARD";
	static final String PREF_PUSH_NEWS = "PREF_PUSH_NEWS";

	/**
	 * Keys whose changes go through onPreferenceChange (a product's override also stores
	 * PREF_OFFLINE_TRANS there).
	 */
	private static final String[] LISTENED_KEYS = new String[] {
			"PREF_OFFLINE_TRANS",
			PREF_INTERCEPT_CLIPBOARD,
			PREF_PUSH_NEWS,
	};

	public SharedPreferences getPreferences() {
		return getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_title);

		// Set before the screen is loaded, so that the preferences read and write this file.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREF_NAME);
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences);

		for (String key : LISTENED_KEYS) {
			Preference pref = findPreference(key);
			if (pref != null)
				pref.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true, so the preference stores the new value. The service switch and the news
	 * switch are written with commit() first, because the service start reads the switch from
	 * the file.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (PREF_INTERCEPT_CLIPBOARD.equals(key) && newValue instanceof Boolean) {
			boolean on = (Boolean) newValue;
			getPreferences().edit().putBoolean(PREF_INTERCEPT_CLIPBOARD, on).commit();
			if (on)
				StartClipboardService();
			else
				StopClipboardService();
		} else if (PREF_PUSH_NEWS.equals(key) && newValue instanceof Boolean) {
			boolean on = (Boolean) newValue;
			getPreferences().edit().putBoolean(PREF_PUSH_NEWS, on).commit();
			PromtPush.setNewsChannel(this, on, true);
		}
		return true;
	}

	protected void StartClipboardService() {
		InterceptClipboardService.start(this, getClipboardTranslator());
	}

	protected void StopClipboardService() {
		InterceptClipboardService.stop(this);
	}

	protected ClipboardTranslator getClipboardTranslator() {
		return new ClipboardTranslatorOffline();
	}
}
