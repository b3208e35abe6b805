/*
 * Finds the first entry in a server response array that has a "moat" object and keeps its enabled
 * flag, partner code and level/slicer arrays. parse returns null if the array is null, no entry
 * has that object, or a JSON error is thrown. buildParamMap flattens the two arrays into numbered
 * keys and caches the result. Once that map is non-empty, later calls return it unchanged whatever
 * argument they pass.
 */
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MoatParams {

	private static final String TAG = "s";

	private boolean enabled;
	private boolean instrumentVideo;
	private String partnerCode;
	private JSONArray clientLevels;
	private JSONArray clientSlicers;

	private HashMap<String, String> parsedMap = new HashMap<String, String>();

	boolean isEnabled() {
		return enabled;
	}

	String getPartnerCode() {
		return partnerCode;
	}

	@Override
	public String toString() {
		JSONObject moatObject = new JSONObject();
		try {
			// enabled is written as the string "true" or "false", not as a JSON boolean.
			moatObject.put("enabled", Boolean.toString(enabled));
			moatObject.put("partnerCode", partnerCode);
			moatObject.put("clientLevels", this.clientLevels);
			moatObject.put("clientSlicers", this.clientSlicers);
		} catch (JSONException e) {
			Logger.log(Logger.InternalLogLevel.INTERNAL, TAG,
			        "Exception while converting MoatParams toString : " + e.getMessage());
		}
		return moatObject.toString();
	}


	// Builds the level/slicer map once; video ads use the short key prefixes.
	HashMap<String, String> buildParamMap(String mNativeV2Params) {
		try {
			// The cache test is emptiness, so if both arrays are null or empty, the map is
			// rebuilt, still empty, on every call.
			if (parsedMap.isEmpty()) {
				String clientLevelKeyPrefix = "moatClientLevel";
				String clientSlicerKeyPrefix = "moatClientSlicer";
				if(mNativeV2Params != null && mNativeV2Params.contains("VIDEO")) {
					clientLevelKeyPrefix = "level";
					clientSlicerKeyPrefix = "slicer";
				}
				if (null != clientLevels) {
					int length = clientLevels.length();
					for (int i = 0; i < length; i++) {
						// Keys are 1-based: clientLevels ["a","b"] with a non-video argument gives
						// moatClientLevel1=a and moatClientLevel2=b.
						parsedMap.put(clientLevelKeyPrefix + (i + 1), clientLevels.getString(i));
					}
				}

				if (null != clientSlicers) {
					int length = clientSlicers.length();
					for (int i = 0; i < length; i++) {
						parsedMap.put(clientSlicerKeyPrefix + (i + 1), clientSlicers.getString(i));
					}
				}
			}
		} catch (Exception e) {
			// If getString fails partway, the entries already put stay, so a partial map is
			// returned and kept for later calls.
			Logger.log(Logger.InternalLogLevel.INTERNAL, TAG,
			        "Exception while parsing map details for Moat : " + e.getMessage());
		}
		return parsedMap;
	}

	static MoatParams parse(JSONArray serverResponse) {
		if (null == serverResponse) {
			return null;
		}
		try {
			JSONObject moatJsonObject = null;
			int length = serverResponse.length();
			for (int i = 0; i < length; i++) {
				JSONObject adObject = serverResponse.getJSONObject(i);
				if (adObject.has("moat")) {
					moatJsonObject = adObject.getJSONObject("moat");
					// Only the first entry with the object is used.
					break;
				}
			}
			if (moatJsonObject != null) {
				MoatParams moatParams = new MoatParams();
				// enabled is required; if it is missing, getBoolean throws, the catch below logs
				// it, and parse returns null.
				moatParams.enabled = moatJsonObject.getBoolean("enabled");
				moatParams.instrumentVideo = moatJsonObject.optBoolean("instrumentVideo", false);
				moatParams.partnerCode = moatJsonObject.optString("partnerCode", null);
				moatParams.clientLevels = moatJsonObject.optJSONArray("clientLevels");
				moatParams.clientSlicers = moatJsonObject.optJSONArray("clientSlicers");
				return moatParams;
			}
		} catch (JSONException e) {
			Logger.log(Logger.InternalLogLevel.INTERNAL, TAG,
			        "Exception while parsing MoatParams from response : " + e.getMessage());
		}
		return null;
	}
}
