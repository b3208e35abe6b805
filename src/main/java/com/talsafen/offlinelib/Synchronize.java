package com.talsafen.offlinelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the favourites of a signed-in user in the cloud account. The local list is posted as JSON
 * with the user's bearer token to the Passport API ({api}/Favorites):
 * {"merge": true|false, "favorites": [{"key", "translation", "short_translation", "srcId",
 * "trgId", "template", "provider", "word"}, ...]}. With merge (no FavoriteLog: just signed in)
 * the server adds the local entries to the account's list, otherwise the local list replaces it;
 * it answers with the account's list in the same form, which then becomes the local list (less the
 * entries unstarred and with the entries starred while the sync was under way, which the next sync
 * sends). Runs on a background thread (callers use a background task) and waits for the UI thread;
 * without a sign-in (also when the user signs out before the answer is written), or when the server
 * can't be reached or refuses, nothing changes.
 */
public class Synchronize {

	private static final String TAG = "Synchronize";
	private static final int TIMEOUT = 10000;
	/** The favourites limit the lists keep (HistorySimpleAdapter.favLimitExceeded). */
	private static final int MAX_FAVORITES = 1000;

	public static synchronized void synchronize(Context context) {
		if (context == null || !PromtPassportUtils.isSignedIn(context))
			return;
		final Context appContext = context.getApplicationContext();
		final FavoriteLog log = new FavoriteLog(appContext);
		try {
			String accessToken = new JSONObject(PromtPassportUtils.getPromtToken(appContext)).optString("access_token", "");

			JSONArray local = new JSONArray();
			final List<HistoryElement> sent = new ArrayList<HistoryElement>(new Favorites().getElements(appContext));
			for (HistoryElement e : sent)
				local.put(toJson(e));
			JSONObject request = new JSONObject();
			request.put("merge", !log.isFileExists());
			request.put("favorites", local);

			String answer = post(ConfigFile.getPassportApiUrl(appContext) + "/Favorites", accessToken, request.toString());
			if (answer == null)
				return;
			JSONArray cloud = new JSONObject(answer).optJSONArray("favorites");
			if (cloud == null)
				return;

			final List<HistoryElement> account = new ArrayList<HistoryElement>();
			for (int i = 0; i < cloud.length(); i++)
				account.add(fromJson(cloud.getJSONObject(i)));
			// The list now is the account's list less the entries unstarred meanwhile, and the
			// entries starred meanwhile. It is replaced on the UI thread, where stars are added and
			// removed and where the user signs out, so no change made during this sync is lost.
			FutureTask<Void> replace = new FutureTask<Void>(new Runnable() {
				@Override
				public void run() {
					if (!PromtPassportUtils.isSignedIn(appContext))
						return;
					List<HistoryElement> starred = new ArrayList<HistoryElement>(new Favorites().getElements(appContext));
					List<HistoryElement> unstarred = new ArrayList<HistoryElement>(sent);
					unstarred.removeAll(starred);
					starred.removeAll(sent);
					Favorites favorites = new Favorites();
					favorites.clear(appContext);
					for (HistoryElement e : account)
						favorites.add(appContext, e, MAX_FAVORITES);
					for (HistoryElement e : unstarred)
						favorites.remove(appContext, e);
					for (HistoryElement e : starred)
						favorites.add(appContext, e, MAX_FAVORITES);
					log.fileDeleted(appContext);
					log.fileCreated(appContext);
				}
			}, null);
			new Handler(Looper.getMainLooper()).post(replace);
			replace.get(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.d(TAG, "synchronize: " + e);
		}
	}

	private static JSONObject toJson(HistoryElement e) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("key", e.key);
		o.put("translation", e.translation);
		o.put("short_translation", e.short_translation);
		o.put("srcId", e.srcId);
		o.put("trgId", e.trgId);
		o.put("template", e.template);
		o.put("provider", e.provider);
		o.put("word", e.word);
		return o;
	}

	private static HistoryElement fromJson(JSONObject o) {
		HistoryElement e = new HistoryElement();
		e.key = o.optString("key", "");
		e.translation = o.optString("translation", "");
		e.short_translation = o.optString("short_translation", "");
		// History.read needs every field of an element non-empty: the translation service's
		// address, as a translation made now gets it (TranslateRuConnector).
		e.url = ConfigFile.getTranslationUrl() + "/";
		e.srcId = o.optInt("srcId", 0);
		e.trgId = o.optInt("trgId", 0);
		e.template = o.optString("template", "");
		e.provider = o.optString("provider", "");
		e.word = o.optBoolean("word", false);
		e.favorite = true;
		return e;
	}

	/**
	 * The answer body of a 200 answer, else null.
	 */
	private static String post(String url, String accessToken, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setDoOutput(true);
			c.setUseCaches(false);
			if (!TextUtils.isEmpty(accessToken))
				c.setRequestProperty("Authorization", "Bearer " + accessToken);
			byte[] bytes = body.getBytes("UTF-8");
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			c.setRequestProperty("Content-Length", Integer.toString(bytes.length));
			OutputStream out = c.getOutputStream();
			out.write(bytes);
			out.close();

			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, url + ": " + c.getResponseCode());
				return null;
			}
			InputStream in = c.getInputStream();
			String answer = PMTUtils.readString(in);
			in.close();
			return answer;
		} finally {
			c.disconnect();
		}
	}
}
