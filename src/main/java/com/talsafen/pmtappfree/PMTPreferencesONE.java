/*
 * Main settings screen that keeps the PREF_SAVINGS_TRAFFIC checkbox in sync with the activity's
 * preferences. It writes PREF_SAVINGS_TRAFFIC and PREF_OFFLINE_TRANS changes there before
 * delegating to the base handler. Like the offline screen, it launches OcrDataActivity and
 * refreshes OCR data on a background thread when that returns without cancelling. Clipboard
 * interception is wired to the ONE variants of the service and translator.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.offlinelib.PMTPreferences;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

import org.json.JSONObject;

public class PMTPreferencesONE extends PMTPreferences {
	private static final int OCR_RESULT = 1288;      
	
    /**
     * Static and not assigned in this class, so updateUi() must cope with it being null.
     */
    public static Preference prefPA;
    private JSONObject promtToken;

    static final String PREF_OCR = "PREF_OCR";
    static final String CAT_OCR = "CAT_OCR";
    
    /**
     * Reads a string value from the "PassportTestAndroid" preferences.
     *
     * @param key Key name
     * @return the stored value or null
     */
    private String GetPref(String key) {
        SharedPreferences sp = this.getApplicationContext().getSharedPreferences("PassportTestAndroid", MODE_PRIVATE);
        return sp.getString(key, null);
    }

    private void updateUi() {
        // Clears prefPA's title and summary. A null prefPA throws NullPointerException, which is
        // caught, and the method returns with nothing changed.
        try {
            prefPA.setTitle("");
            prefPA.setSummary("");
        } catch (NullPointerException ex) {
            return;
        }
    }
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Same request code and background OCR refresh as the offline screen. super still sees
        // every result.
        if (reqCode == OCR_RESULT && resultCode!=RESULT_CANCELED){
        	Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
	    			LanguagePackHelper.updateOcr(PMTPreferencesONE.this);
				}
        	});
        	t.start();
        }
        super.onActivityResult(reqCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // updateUi() is called from both onCreate and onResume, so the texts are cleared again
        // each time the screen returns.
        updateUi();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateUi();

        Preference prefTraffic = this.findPreference("PREF_SAVINGS_TRAFFIC");
        if (prefTraffic!=null){
            CheckBoxPreference cb = (CheckBoxPreference) prefTraffic;
            // The initial checked state comes from getPreferences() with a default of false, the
            // same store onPreferenceChange writes to.
            cb.setChecked(getPreferences().getBoolean("PREF_SAVINGS_TRAFFIC", false));
        }
        findPreference("PREF_SAVINGS_TRAFFIC").setOnPreferenceChangeListener(this);
        
        if (findPreference(PMTPreferencesONE.PREF_OCR)!=null){
            Preference pref = findPreference(PMTPreferencesONE.PREF_OCR);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference arg0) {
        			startActivityForResult(new Intent(PMTPreferencesONE.this, OcrDataActivity.class), OCR_RESULT);
        			return true;
        		}
    		});
        }
    }    

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a "restarts" flag to the bundle saved for recreation.
        outState.putBoolean("restarts", true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = "";
        boolean val = false;

        // Values are committed synchronously. Any exception, such as a non-Boolean newValue for
        // the checkbox, is swallowed, so the base handler still runs and its result decides
        // whether the change is accepted.
        try {
            key = preference.getKey();

            if (key.equalsIgnoreCase("PREF_SAVINGS_TRAFFIC")) {
                val = (Boolean) newValue;
                SharedPreferences sp = getPreferences();
                sp.edit().putBoolean("PREF_SAVINGS_TRAFFIC", val).commit();
            }
            else 
            if (key.equalsIgnoreCase("PREF_OFFLINE_TRANS")) {
                SharedPreferences sp = getPreferences();
                sp.edit().putString("PREF_OFFLINE_TRANS", (String)newValue).commit();
            }
        } catch (Exception ex) {}

        return super.onPreferenceChange(preference, newValue);
    }
    
    @Override
    protected void StartClipboardService() {
        // Starts the ONE interception service with a fresh translator from
        // getClipboardTranslator().
        InterceptClipboardServiceONE.start(this, getClipboardTranslator());
    }

    @Override
    protected void StopClipboardService() {
        InterceptClipboardServiceONE.stop(this);
    }
    
    @Override
    protected ClipboardTranslator getClipboardTranslator() {
        // Returns a new instance on each call, so callers never share one translator.
        return new ClipboardTranslatorONE();
    }
}
