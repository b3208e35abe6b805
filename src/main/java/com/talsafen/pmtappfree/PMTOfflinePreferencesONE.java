/*
 * Offline-settings screen that adds two behaviours to the base screen. The first is an OCR entry
 * that launches OcrDataActivity and, when that returns without cancelling, refreshes OCR data on a
 * background thread. The second is a data-location entry whose summary shows the location
 * DataLocationManager reports. Changing location goes through DataLocationManager's dialog, which
 * on success records the new offline path and on dismissal resets the list to the location
 * actually in use.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.hwcn.R;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.offlinelib.LocationDialogPreferences;
import com.talsafen.offlinelib.PMTOfflinePreferences;
import com.talsafen.promtservicelib.DataLocationManager;

public class PMTOfflinePreferencesONE extends PMTOfflinePreferences {

	static final String PREF_OCR = "PREF_OCR";
	static final String CAT_OCR = "CAT_OCR";
	/**
	 * Request code shared by startActivityForResult and onActivityResult to recognise the return
	 * from the OCR screen.
	 */
	private static final int OCR_RESULT = 1288;      
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == OCR_RESULT && resultCode!=RESULT_CANCELED){
	    	// updateOcr runs off the UI thread. super is still called for every result, including
	    	// this one.
	    	Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
	    			LanguagePackHelper.updateOcr(PMTOfflinePreferencesONE.this);
				}
	    	});
	    	t.start();
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (findPreference(PMTOfflinePreferencesONE.PREF_OCR)!=null){
            Preference pref = findPreference(PMTOfflinePreferencesONE.PREF_OCR);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    startActivityForResult(new Intent(PMTOfflinePreferencesONE.this, OcrDataActivity.class), OCR_RESULT);
                    return true;
                }
            });
        }
        
        if (findPreference("PREF_DATA_LOCATION")==null)
            return;
        
        final LocationDialogPreferences ldp = (LocationDialogPreferences)findPreference("PREF_DATA_LOCATION");
        // Summary text is chosen from the stored data location, not from the preference's own
        // value.
        int res = DataLocationManager.getDataLocation(this)==DataLocationManager.DataLocation.LocationExternal ? R.string.copy_data_external : R.string.copy_data_internal;
        ldp.setSummary(getResources().getString(res));
        
        findPreference("PREF_DATA_LOCATION").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object nv) {
                int res = DataLocationManager.getDataLocation(PMTOfflinePreferencesONE.this) == DataLocationManager.DataLocation.LocationExternal ?
                        R.string.copy_data_external :
                        R.string.copy_data_internal;
                ldp.setSummary(getResources().getString(res));
                // Returning false stops the preference from storing the new value itself. Only the
                // summary is refreshed here, from what DataLocationManager currently reports.
                return false;
            }
        });
    }    
    
    /**
     * Shows the move dialog for newLocation. onBeforeChangeLocation always lets the change
     * proceed.
     */
    protected void onChangeLocation(DataLocationManager.DataLocation newLocation) {
        final ListPreference lp = (ListPreference) findPreference("PREF_DATA_LOCATION");
        
        DataLocationManager.dialogChangeLocation(this, newLocation, new DataLocationManager.IChangeLocationCB() {
            @Override
            public boolean onBeforeChangeLocation() {
                return true;
                
            }
            
            @Override
            public void onAfterChangeLocation(boolean success) {
                if (!success)
                    return;
                
                // Offline data goes in an "offline" subfolder of the new location, and that path
                // is saved as the installed path through OfflineDirectionsController. Nothing is
                // saved when the move fails.
                String offlinePath = DataLocationManager.getDataLocationPath(PMTOfflinePreferencesONE.this) + "/offline";
                OfflineDirectionsController.saveInstalledPath(PMTOfflinePreferencesONE.this, offlinePath);

            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // вернуть назад, если отменили
                lp.setValueIndex(DataLocationManager.getDataLocation(PMTOfflinePreferencesONE.this)==DataLocationManager.DataLocation.LocationExternal ? 1 : 0);
            }
        });
    }    
}
