package com.talsafen.promtservicelib.passport;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The stored Promt Passport sign-in.
 *
 * After a sign-in the account screen (AccountActivityBase) stores the token answer of the
 * passport server twice: as the token file (writeTokenFile) and as the preference "promtToken"
 * of the "PassportTestAndroid" preferences (setPromtToken). Signing out deletes the file and
 * clears the preference.
 *
 * The token is a JSON object with at least "access_token". The subscription comes from the
 * token's "payProductInfo" (an object, or that object written as a string):
 * {"payProvider": "...", "productId": "...", "expirationDate": <ms since 1970, number or text>}.
 * A user is subscribed while signed in with such a product whose expiration date has not passed;
 * without it (no token, no product, or an expired one) the answer is no.
 */
public class PromtPassportUtils {

    private static final String TAG = "PromtPassportUtils";

    private static final String TOKEN_FILE = "promt_passport_token.json";
    private static final String PREFS_NAME = "PassportTestAndroid";
    private static final String PREF_TOKEN = "promtToken";
    /** The device id AccountActivityBase makes once and sends with every token request. */
    private static final String PREF_DEVICE_ID = "deviceId";

    /** Opens the account screen, where the user signs in (see the manifest's intent filter). */
    private static final String ACCOUNT_URI = "promtone://premium";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static void setPromtToken(Context context, String token) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (token == null)
            editor.remove(PREF_TOKEN);
        else
            editor.putString(PREF_TOKEN, token);
        editor.commit();
    }

    /**
     * @return the stored token JSON, or null when the user is not signed in
     */
    public static String getPromtToken(Context context) {
        return prefs(context).getString(PREF_TOKEN, null);
    }

    public static void writeTokenFile(String json, Context context) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(tokenFile(context));
            out.write((json == null ? "" : json).getBytes(UTF8));
        } catch (IOException e) {
            Log.d(TAG, "writeTokenFile: " + e);
        } finally {
            PMTUtils.closeQuietly(out);
        }
    }

    /**
     * @return the content of the token file, or null when there is none
     */
    public static String readTokenFile(Context context) {
        File file = tokenFile(context);
        if (!file.exists())
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new String(data, 0, read, UTF8);
        } catch (IOException e) {
            Log.d(TAG, "readTokenFile: " + e);
            return null;
        } finally {
            PMTUtils.closeQuietly(in);
        }
    }

    public static void deleteTokenFile(Context context) {
        File file = tokenFile(context);
        if (file.exists() && !file.delete())
            Log.d(TAG, "deleteTokenFile: cannot delete " + file);
    }

    /**
     * @return true when a sign-in token (one with an access token) is stored
     */
    public static boolean isSignedIn(Context context) {
        JSONObject token = getToken(context);
        return token != null && !TextUtils.isEmpty(token.optString("access_token", ""));
    }

    /**
     * As isSignedIn(context), but a user who is not signed in is asked to sign in first: a
     * dialog over the given view offers to open the account screen.
     */
    public static boolean isSignedIn(Context context, View parent) {
        if (isSignedIn(context))
            return true;
        final Context ctx = parent != null ? parent.getContext() : context;
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.passport_sign_in_title)
                    .setMessage(R.string.passport_sign_in_required)
                    .setPositiveButton(R.string.passport_sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ACCOUNT_URI));
                                intent.setPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.d(TAG, "no account screen: " + e);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (RuntimeException e) {
            // not an activity window (e.g. an application context): nothing can be shown
            Log.d(TAG, "isSignedIn: " + e);
        }
        return false;
    }

    /**
     * @return true while the signed-in user has a subscription that has not expired
     */
    public static boolean isSubscribed(Context context) {
        if (!isSignedIn(context))
            return false;
        JSONObject product = getPayProductInfo(getToken(context));
        if (product == null || TextUtils.isEmpty(product.optString("productId", "")))
            return false;
        long expires;
        try {
            expires = Long.parseLong(product.optString("expirationDate", "").trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return expires > System.currentTimeMillis();
    }

    /**
     * Asks the passport server for a new token with the stored refresh_token (POST
     * grant_type=refresh_token to its /Token, with the client headers) and stores the answer as
     * the sign-in does: token file and preference. Blocks, so it must not run on the UI thread.
     * Without a stored refresh token nothing is sent; when the server refuses or cannot be
     * reached the stored token stays as it is.
     */
    public static void refreshToken(Context context) {
        JSONObject token = getToken(context);
        String refreshToken = token == null ? "" : token.optString("refresh_token", "");
        if (TextUtils.isEmpty(refreshToken))
            return;
        HttpURLConnection connection = null;
        try {
            String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(getDeviceId(context), "UTF-8");
            byte[] bytes = body.getBytes(UTF8);
            connection = (HttpURLConnection) new URL(ConfigFile.getPassportApiUrl(context) + "/Token").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> h : PromtClientInfo.getInfoHeaders(context).entrySet())
                connection.setRequestProperty(h.getKey(), h.getValue());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "refreshToken: HTTP " + responseCode + " " + readAll(connection.getErrorStream()));
                return;
            }
            // Stored as the sign-in stores it (AccountActivityBase.passportTokenReceived).
            String json = new JSONObject(readAll(connection.getInputStream())).toString();
            deleteTokenFile(context);
            writeTokenFile(json, context);
            setPromtToken(context, json);
        } catch (IOException | JSONException e) {
            Log.d(TAG, "refreshToken: " + e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * @return the user of the stored token; with no token (or no product) its fields are empty
     *         (null), but it and its payProductInfo are never null
     */
    public static PromtUserInfo getUserInfoFromToken(Context context) {
        PromtUserInfo info = new PromtUserInfo();
        JSONObject token = getToken(context);
        if (token == null)
            return info;
        info.user_id = optString(token, "user_id");
        info.userName = optString(token, "userName");
        info.email = optString(token, "email");
        JSONObject product = getPayProductInfo(token);
        if (product != null) {
            info.payProductInfo.payProvider = optString(product, "payProvider");
            info.payProductInfo.productId = optString(product, "productId");
            try {
                info.payProductInfo.expirationDate = Long.parseLong(product.optString("expirationDate", "").trim());
            } catch (NumberFormatException e) {
                info.payProductInfo.expirationDate = 0;
            }
        }
        return info;
    }

    /**
     * @return the device id of the passport requests, "" before the account screen has made one
     */
    static String getDeviceId(Context context) {
        return prefs(context).getString(PREF_DEVICE_ID, "");
    }

    private static String optString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name, null);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null)
            return "";
        try {
            return PMTUtils.readString(in);
        } finally {
            PMTUtils.closeQuietly(in);
        }
    }

    private static JSONObject getPayProductInfo(JSONObject token) {
        if (token == null || !token.has("payProductInfo"))
            return null;
        JSONObject product = token.optJSONObject("payProductInfo");
        if (product != null)
            return product;
        try {
            return new JSONObject(token.optString("payProductInfo", ""));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject getToken(Context context) {
        String token = getPromtToken(context);
        if (TextUtils.isEmpty(token))
            return null;
        try {
            return new JSONObject(token);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File tokenFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), TOKEN_FILE);
    }
}
