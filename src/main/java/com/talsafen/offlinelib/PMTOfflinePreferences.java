package com.talsafen.offlinelib;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.talsafen.content.ContentActivity;
import com.talsafen.promtservicelib.DataLocationManager;

/**
 * The offline settings screen (res/xml/offline_preferences.xml): the language packs (the content
 * screen), the OCR data (PREF_OCR, opened by the product's subclass) and where the data is kept
 * (PREF_DATA_LOCATION, a LocationDialogPreferences that moves the data itself and then reports the
 * new DataLocation to its change listener). Values land in "PMT_FREE_SHARED_PREF_NAME".
 */
public class PMTOfflinePreferences extends PMTAppCompatPreferencesActivity {

	static final String PREF_DATA_LOCATION = "PREF_DATA_LOCATION";
	static final String PREF_CONTENT = "PREF_CONTENT";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.offline_title);

		getPreferenceManager().setSharedPreferencesName(PMTPreferences.SHARED_PREF_NAME);
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.offline_preferences);

		Preference content = findPreference(PREF_CONTENT);
		if (content != null) {
			content.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ContentActivity.start(PMTOfflinePreferences.this);
					return true;
				}
			});
		}

		Preference location = findPreference(PREF_DATA_LOCATION);
		if (location instanceof LocationDialogPreferences) {
			// The application closes and restarts its connector around a move of the data.
			Application app = getApplication();
			if (app instanceof PMTApplication)
				((LocationDialogPreferences) location).setApplication((PMTApplication) app);
			showLocation(location);
			location.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof DataLocationManager.DataLocation)
						onChangeLocation((DataLocationManager.DataLocation) newValue);
					// The location is kept by DataLocationManager, not by this preference.
					return false;
				}
			});
		}
	}

	private void showLocation(Preference pref) {
		pref.setSummary(DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal
				? R.string.copy_data_external : R.string.copy_data_internal);
	}

	/**
	 * The data has been moved to newLocation.
	 */
	@SuppressWarnings("deprecation")
	protected void onChangeLocation(DataLocationManager.DataLocation newLocation) {
		Preference pref = findPreference(PREF_DATA_LOCATION);
		if (pref != null)
			showLocation(pref);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
