/*
 * Runs the Promt Passport sign-in screen. A user name and password, or a token from Google,
 * Facebook or VKontakte sign-in, is posted as a form body to the Passport API, and the JSON reply
 * becomes the stored token. onCreate must run first: InitPrefs loads deviceId and the saved token,
 * and it builds the external sign-in clients that the login methods and onActivityResult use.
 * Requests block, so they run on worker threads, and sendRequest hands the response text or an
 * error string to a Callback2 that forwards it to passportTokenReceived. On success that method
 * stores the token, rebuilds favorites, and then either finishes the activity or shows the account
 * fragment. On failure it calls signOut, which shows the login fragment again and leaves favorites
 * and the token file alone.
 */
package com.talsafen.offlinelib.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtClientInfo;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.passport.PromtUserInfo;
import com.vk.sdk.api.VKError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * \~russian \htmlonly <div class='tab'> \endhtmlonly
 * Базовое активити входа в аккаунт Promt Passport.
 * \htmlonly </div> \endhtmlonly
 * \~english \htmlonly <div class='tab'> \endhtmlonly
 * Base activity for signing in to a Promt Passport account.
 * \htmlonly </div> \endhtmlonly
 */
@SuppressWarnings("deprecation")
public class AccountActivityBase extends AppCompatActivity implements View.OnClickListener {

	protected static final int REQUEST_CODE_BUY = 1234;
	protected static final int BILLING_RESPONSE_RESULT_OK = 0;

	private TextView tvMain = null;
	private TextView userlogin = null;
	private TextView useremail = null;

	/**
	 * These must be assigned before the buttonPromt click reaches onClick, since that branch reads
	 * their text on a worker thread.
	 */
	EditText login = null;
	EditText password = null;
	private Button buttonRegister = null;
	private Button buttonPromt = null;
	private Button buttonGoogle = null;
	private ImageView buttonFacebook = null;
	private ImageView buttonVkontakte = null;
	private View borderLeft = null;
	private View borderRight = null;
	private TextView or = null;
	private Button buttonFavourites = null;
	private Button buttonRefreshToken = null;
	private Button buttonSignOut = null;

	/**
	 * Points to the "PassportTestAndroid" preferences file opened in InitPrefs; GetPref and
	 * SetPref dereference it, so they need InitPrefs to have run.
	 */
	private SharedPreferences SharedPrefs;
	/**
	 * Holds 32 hex characters, which is a random UUID with its four dashes removed. It is
	 * generated once, persisted, and appended unencoded to every token request body.
	 */
	private String deviceId;

	/**
	 * Holds the current token JSON, or null when there is none. InitPrefs and updateUI(JSONObject)
	 * set it, and initFragment uses null to choose the login fragment over the info fragment.
	 */
	private JSONObject promtToken;
	/**
	 * Only passportTokenGetForExternalLogin creates this dialog, and passportTokenReceived
	 * dismisses it. Both touch it inside runOnUiThread, so it changes only on the UI thread.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * onActivityResult tells sign-in results apart by this value and the other RC_ codes, so each
	 * must stay distinct.
	 */
	private static final int RC_GOOGLE_LOGIN = 10000;
	private GoogleSignInClient googleSignInClient;

	/**
	 * Created in onCreate; onActivityResult feeds it the results that carry RC_FACEBOOK_LOGIN.
	 */
	private com.facebook.CallbackManager facebookCallbackManager;
	private LoginManager facebookLoginManager;
	private static final int RC_FACEBOOK_LOGIN = 11000;

	/**
	 * Built in onCreate and passed to the VK SDK call in onActivityResult when a result arrives
	 * with RC_VKONTAKTE_LOGIN.
	 */
	private com.vk.sdk.VKCallback vkontakteCallback;
	private static final int RC_VKONTAKTE_LOGIN = 10485;

	/**
	 * Intent extra key read in onCreate. When the extra is true, a successful sign-in finishes the
	 * activity instead of showing the account fragment.
	 */
	public static final String CLOSE_AFTER_LOGIN = "CLOSE_AFTER_LOGIN";
	/**
	 * Starts as true, but onCreate overwrites it with the extra, whose default is false. A launch
	 * without the extra therefore keeps the activity open after sign-in.
	 */
	private boolean _closeAfterLogin = true;

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Параметры вызова callback функции.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Parameters of calling callback function.
	 * \htmlonly </div> \endhtmlonly
	 * @param <TResult> \~russian Параметр 1.
	 * \~english Parameter 1.
	 * @param <TError> \~russian Параметр 2.
	 * \~english Parameter 2.
	 */
	public abstract class Callback2<TResult, TError>
	{
		/**
		 * sendRequest calls this with either (response text, null) or (null, error text).
		 * Implementations here branch on whether the error is empty.
		 */
		public abstract void Call(TResult parameter1, TError parameter2);
	};

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Возвращает токен доступа \ref passport_token, либо null, если токен не был получен.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Returns \ref passport_token token result and null if token is not received.
	 * \htmlonly </div> \endhtmlonly
	 */
	public JSONObject getPromtToken()
	{
		// Stays null until InitPrefs reads a stored token or a sign-in succeeds.
		return this.promtToken;
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Регистрирует нового пользователя по введенному имени и паролю для аккаунта Promt Passport.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Registers a new user using the entered user name and password for the Promt account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void registerUser()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Opens the registration page from ConfigFile in whatever app handles ACTION_VIEW
				// for that URL. The URL lookup runs on the worker thread.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigFile.getPassportRegisterUrl(AccountActivityBase.this)));
				startActivity(browserIntent);
			}
		}.start();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Восстанавливает старый пароль для аккаунта Promt Passport.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Restores the old password for a Promt Passport account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void restorePassword()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Follows the same pattern as registerUser, but with the password-restore URL from
				// ConfigFile.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigFile.getRestorePasswordUrl(AccountActivityBase.this)));
				startActivity(browserIntent);
			}
		}.start();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Выполняет вход в аккаунт Promt Passport с введенными именем и
	 * паролем для пользователя.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Logs in to your Promt Passport account with the entered name and
	 * password for the user.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void loginPromt(final String login, final String password)
	{
		// A null or empty login is rejected before any request is made. The toast is posted
		// through runOnUiThread, so this method may be called from any thread.
		if (login == null || login.isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.auth_error, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		new Thread()
		{
			@Override
			public void run()
			{
				// The request blocks on network I/O, so it runs on a new thread. Spaces are
				// stripped from the login, so "a b" becomes "ab", while the password is sent
				// exactly as typed.
				passportTokenGetForUser(login.replaceAll(" ", ""), password);
			}
		}.start();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Выводит в лог сообщение.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Logs the message.
	 * \htmlonly </div> \endhtmlonly
	 * @param s \~russian Сообщение
	 * \~english Message
	 */
	protected void Log(final String s)
	{
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Очищает лог.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Clears the message log.
	 * \htmlonly </div> \endhtmlonly
	 */
	protected void ClearLog()
	{
	}

	/**
	 * Кодирует значение для тела запроса application/x-www-form-urlencoded.
	 */
	private static String urlEncode(String value)
	{
		// A null value stays null, and the callers' string concatenation then writes it as the
		// text "null".
		if (value == null) {
			return null;
		}
		try {
			// Percent-encodes for a form body; for example, "a b&c" becomes "a+b%26c". Java
			// platforms must support UTF-8, so the fallback to the raw value is not expected to
			// run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Получает токен Passport по имени пользователя и паролю.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Gets the Passport token for the user name and password.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void passportTokenGetForUser(String login, String password)
	{
		Log("Getting passport token for user "+login+"...");
		// Builds the password-grant form body. Login and password are encoded so characters such
		// as & or = cannot split it into extra fields; deviceId is hex and goes in as is.
		String body = "grant_type=password&username=" + urlEncode(login) + "&password=" + urlEncode(password) + "&device_id=" + deviceId;
		// Posts to /Token under the configured API base URL. This call blocks until the reply or
		// the failure has been passed on to passportTokenReceived, so it must not run on the UI
		// thread.
		sendRequestUrlEncoded(ConfigFile.getPassportApiUrl(this) + "/Token", body, new Callback2<String,String>() {
			public void Call(String response, String error) {
				passportTokenReceived(response,  error);
			}
		});
	};

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обновляет токен Passport для аккаунта Promt Passport.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Refreshes the Passport token for the Promt Passport account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void passportTokenRefresh()
	{
	};

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Получает токен Passport для профиля из внешней социальной сети.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Gets the Passport token for a profile from an external social network.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void passportTokenGetForExternalLogin(final String provider, String token, String email)
	{
		// The same text is used for the log line and the progress dialog.
		final String msg = "Getting Promt Passport token for " + provider + "...";
		Log(msg);

		// The dialog is posted to the UI thread, and the request below starts without waiting for
		// it to appear.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				progressDialog = ProgressDialog.show(AccountActivityBase.this, "", msg);
			}
		});

		// provider and token are inserted as given. The email, which only the VKontakte handler
		// passes, is encoded and appended only when it is non-empty.
		String body = "provider=" + provider + "&token=" + token + "&device_id=" + deviceId;
		if (!TextUtils.isEmpty(email)) {
			body += "&email=" + urlEncode(email);
		}
		// Posts to /ExternalToken. The result takes the same path as password sign-in, through
		// passportTokenReceived.
		sendRequestUrlEncoded(ConfigFile.getPassportApiUrl(this) + "/ExternalToken", body, new Callback2<String,String>() {
			public void Call(String response, String error) {
				passportTokenReceived(response,  error);
			}
		});
	};

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает полученный токен Passport.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes the received Passport token.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void passportTokenReceived(final String response, final String error)
	{
		// The dialog is dismissed on both success and failure. Password sign-in never creates one,
		// so the null check skips it on that path.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});

		// Any non-empty error ends the attempt: signOut clears the token in memory and shows the
		// login fragment again. Favorites and the token file stay.
		if (!TextUtils.isEmpty(error)) {
			// Ошибка
			signOut();
			Log("Failed: " + error);
			return;
		}

		// Скрыть клавиатуру
		View currentFocus = getCurrentFocus();
		// When no view has focus there is no window token to close the keyboard for, so this step
		// is skipped.
		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}

		JSONObject jsonObject = null;
		try {
			Log("Passport token received");
			// Parses the raw response text, which the server returns as the token object.
			jsonObject = new JSONObject(response);
		} catch (Exception e) {
			Log("Failed parsing token: " + e.toString());
		}

		// Replaces the stored token in order: the old file is deleted, the new JSON is written,
		// and the same text goes to setPromtToken, which updateUI(JSONObject) then repeats.
		PromtPassportUtils.deleteTokenFile(getApplicationContext());
		PromtPassportUtils.writeTokenFile(jsonObject.toString(), this);
		PromtPassportUtils.setPromtToken(getApplicationContext(), jsonObject.toString());
		// Favorites are rebuilt and the first-sign-in flag set after the token is stored. updateUI
		// then sets promtToken, so initFragment below sees a token and picks AccountInfoFragment.
		writeFavoritesToLogFile();
		setFirstSignInCompleted();
		updateUI(jsonObject);
		
		// When the extra was set the activity closes; otherwise the fragment is rebuilt and
		// startBilling is called.
		if(_closeAfterLogin) {
			finish();
		} else {
			initFragment(null);
			startBilling();
		}
	}

	/**
	 * Отмечает, что первый вход в аккаунт выполнен.
	 */
	private void setFirstSignInCompleted()
	{
		// This flag lives in a separate "Account" preferences file, not the one InitPrefs opens.
		// It is written only while empty, so later sign-ins leave it unchanged.
		SharedPreferences accountPreferences = getSharedPreferences("Account", Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(accountPreferences.getString("firstSignedIn", null))) {
			SharedPreferences.Editor editor = accountPreferences.edit();
			editor.putString("firstSignedIn", "true");
			editor.apply();
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обновляет интерфейс пользователя после получения токена Passport.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Updates the user interface after receiving the Passport token.
	 * \htmlonly </div> \endhtmlonly
	 * @param token \~russian Токен Passport.
	 * \~english Passport token.
	 */
	private void updateUI(JSONObject token)
	{
		// Keeps the in-memory token and the PromtPassportUtils copy in step. Passing null clears
		// both, which signOut and the Google failure path rely on.
		promtToken = token;
		PromtPassportUtils.setPromtToken(this, token == null ? null : token.toString());
		updateUI();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Парсит refresh_token
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Parse refresh_token
	 * \htmlonly </div> \endhtmlonly
	 */
	  public String parseRefreshToken(String value) {
	  // Reads the value from the raw JSON text with a pattern instead of a parser. It needs a
	  // following field: {"refresh_token":"abc","x":1} gives "abc", but a refresh_token that is
	  // the last field gives "". All matches are concatenated, and no match gives an empty string.
	  String result = "";
	  StringBuilder builder = new StringBuilder();

	  Pattern pattern = Pattern.compile(Pattern.quote("\"refresh_token\":\"") + "(.*?)" + Pattern.quote("\",\""));
	  Matcher matcher = pattern.matcher(value);

	  while (matcher.find()) {
	    builder.append(matcher.group(1));
	  }
	  result = builder.toString();
	  result = result.equals("") ? "" : result;
	  return result;
	}
	
	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Парсит access_token
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Parse access_token
	 * \htmlonly </div> \endhtmlonly
	 */
	  public String parseToken(String value) {
	  // Matches only when access_token is the very first field and token_type follows it directly.
	  // For example, {"access_token":"xyz","token_type":"bearer"} gives "xyz", while any other
	  // field order gives "".
	  String result = "";
	  StringBuilder builder = new StringBuilder();
	  // get access token
	  // pattern for search access token
	  Pattern pattern = Pattern.compile(Pattern.quote("{\"access_token\":\"") + "(.*?)" + Pattern.quote("\",\"token_type\":\""));
	  Matcher matcher = pattern.matcher(value);
	  // search all matches 
	  while (matcher.find()) {
	    builder.append(matcher.group(1));
	  }
	  result = builder.toString();
	  result = result.equals("") ? "" : result;
	  return result;
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Вызывается пользовательским интерфейсом для обновления данных.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Called by the user interface to update the data.
	 * \htmlonly </div> \endhtmlonly
	 */
	private void updateUI()
	{
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает выход из аккаунта Promt Passport.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes logging out of your Promt Passport account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void logOff() {
		// Runs on whatever thread reports the error. Local favorites are cleared, the favorite log
		// file is removed and the token file is deleted, and then signOut resets promtToken and
		// the fragment.
		emptyFavorites();
		new FavoriteLog(getApplicationContext()).fileDeleted(getApplicationContext());
		PromtPassportUtils.deleteTokenFile(getApplicationContext());
		signOut();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Вызывается при нажатии на кнопку "Назад".
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Called when the user clicks the "Back" button.
	 * \htmlonly </div> \endhtmlonly
	 */
	@Override
	public void onBackPressed() {
		// The refresh runs on its own thread and is not awaited, so the activity closes at once
		// while the refresh continues.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PromtPassportUtils.refreshToken(getApplicationContext());
			}
		});
		thread.start();
		super.onBackPressed();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Возвращает сохраненное значение настройки, либо null.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Returns the stored preference value or null.
	 * \htmlonly </div> \endhtmlonly
	 */
	private String GetPref(String name)
	{
		// Returns null for a missing key, which InitPrefs treats as empty.
		return SharedPrefs.getString(name, null);
	}

	/**
	 * @param name \~russian Имя настройки.
	 * \~english Preference name.
	 * @param value \~russian Значение настройки.
	 * \~english Preference value.
	 */
	private void SetPref(String name, String value)
	{
		SharedPreferences.Editor editor = SharedPrefs.edit();
		editor.putString(name, value);
		editor.apply();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Загружает настройки, идентификатор устройства и сохраненный токен.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Loads the preferences, the device id and the stored token.
	 * \htmlonly </div> \endhtmlonly
	 */
	private void InitPrefs()
	{
		// Must run before any request, because every token request body carries deviceId.
		SharedPrefs = this.getSharedPreferences("PassportTestAndroid", Context.MODE_PRIVATE);

		deviceId = GetPref("deviceId");
		// A missing or empty id is generated and saved once, so the same id is sent on every
		// launch while the app's data remains.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString().replace("-","");
			SetPref("deviceId", deviceId);
		}

		try {
			// A missing or malformed stored token makes this step throw, which leaves promtToken
			// null so the login fragment is chosen.
			this.promtToken = new JSONObject(PromtPassportUtils.getPromtToken(this));
		} catch (Exception e) {
			this.promtToken = null;
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Удаляет из списка избранное.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Clears favorites.
	 * \htmlonly </div> \endhtmlonly
	 */
	private synchronized void emptyFavorites() {
		// Synchronized on the activity, so two clears started from different threads do not
		// overlap.
		History history = new Favorites();
		history.clear(getApplicationContext());
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Выполняет вход в аккаунт Google.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Logs into your Google account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void loginGoogle(){
		// googleSignInClient exists only after onCreate. The result returns through
		// onActivityResult with RC_GOOGLE_LOGIN.
		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_GOOGLE_LOGIN);
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает значения после входа в аккаунт Google.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes values after logging into your Google account.
	 * \htmlonly </div> \endhtmlonly
	 */
	private void handleGoogleLogin(Intent data) {
		try {
			// getResult(ApiException.class) rethrows a failed sign-in as ApiException, which is
			// handled below with its status code.
			GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);

			// This ID token exists because onCreate asked for one with requestIdToken, and it is
			// what the Passport server receives.
			final String token = account.getIdToken();

			Log("Google token received");

			// The Google client is signed out once the token has been copied out; only the
			// Passport token is kept.
			googleSignInClient.signOut();

			// handleGoogleLogin runs on the UI thread from onActivityResult, so the blocking
			// Passport request is moved to a new thread.
			new Thread()
			{
				@Override
				public void run()
				{
					passportTokenGetForExternalLogin("Google", token, null);
				}
			}.start();
		} catch (ApiException e) {
			Log("Sign in failed with code " + e.getStatusCode());
			// A failure clears the token and its stored copy. Unlike signOut, it leaves the
			// current fragment as it is.
			updateUI(null);
		} catch (Exception e) {
			Log("Sign in failed: " + e.toString());
			updateUI(null);
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Проверяет доступность сервисов Google Play.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Checks whether Google Play services are available.
	 * \htmlonly </div> \endhtmlonly
	 */
	public boolean isGoogleServicesAvailable() {
		// Any result other than SUCCESS counts as unavailable, including one the user could
		// resolve by updating Play services.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Возвращает id клиента Google.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Returns Google client's id.
	 * \htmlonly </div> \endhtmlonly
	 */
	private String getGoogleClientId() {
		return ConfigFile.getGoogleClientId();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Выполняет вход в аккаунт клиента Facebook.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Logs into your Facebook client account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void loginFB() {
		// Asks only for the "email" permission; onClick builds the same list inline for the
		// Facebook button.
		List<String> permissions = new ArrayList<>();
		permissions.add("email");
		facebookLoginManager.logInWithReadPermissions(this, permissions);
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает значения после входа в аккаунт клиента Facebook.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes the values after logging into your Facebook client account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void handleFacebookLogin(LoginResult loginResult) {
		// The token is read through the AccessToken class rather than from loginResult.
		final String token = AccessToken.getCurrentAccessToken().getToken();

		Log("Facebook token received");

		facebookLoginManager.logOut();

		// The Passport request blocks, so it runs off the callback's thread; no email is sent for
		// Facebook.
		new Thread()
		{
			@Override
			public void run()
			{
				passportTokenGetForExternalLogin("Facebook", token, null);
			}
		}.start();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Возвращает id клиента Facebook.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Returns Facebook client's id.
	 * \htmlonly </div> \endhtmlonly
	 */
	private String getFBClientId() {
		return ConfigFile.getFBClientId();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Выполняет вход в аккаунт клиента Vkontakte.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Logs into your Vkontakte client account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void loginVK() {
		// Each fingerprint returned for this package is written to the debug log before the login
		// call with the "email" scope.
		String[] fingerprints = com.vk.sdk.util.VKUtil.getCertificateFingerprint(this, getPackageName());
		
		for (String fp : fingerprints) {
			Log.d("AVEAVE sha", fp.toString());
		}
		
		com.vk.sdk.VKSdk.login(this, "email");
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает значения после входа в аккаунт клиента Vkontakte.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes the values after logging into your Vkontakte client account.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void handleVkontakteLogin(com.vk.sdk.VKAccessToken res) {
		// The result's fields are copied into locals before the thread starts; VKontakte is the
		// only provider that passes an email on.
		String token = res.accessToken;
		String id = res.userId;
		String email = res.email;
		
		Log("Vkontakte token received");

		com.vk.sdk.VKSdk.logout();

		new Thread()
		{
			@Override
			public void run()
			{
				passportTokenGetForExternalLogin("VKontakte", token, email);
			}
		}.start();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Возвращает id клиента Vkontakte.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Returns Vkontakte client's id.
	 * \htmlonly </div> \endhtmlonly
	 */
	private String getVKClientId()
	{
		return ConfigFile.getVKClientId();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Отправляет запрос к серверу клиента.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Sends the request to the client's server.
	 * \htmlonly </div> \endhtmlonly
	 */
	void sendRequestUrlEncoded(String url, String body, final Callback2<String, String> cb)
	{
		// Adds the client info headers from PromtClientInfo. Requests made through this method
		// never carry a bearer token.
		String contentType = "application/x-www-form-urlencoded";
		Map<String, String> headers = PromtClientInfo.getInfoHeaders(this);
		sendRequest(url, body, contentType, false, headers, cb);
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Отправляет POST-запрос и передает в callback ответ сервера либо ошибку.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Sends a POST request and passes the server response or the error to the callback.
	 * \htmlonly </div> \endhtmlonly
	 */
	void sendRequest(String url, String body, String contentType, boolean withBearer, Map<String, String> headers, final Callback2<String, String> cb)
	{
		// Runs synchronously on the calling thread, which is why every caller in this class starts
		// a new thread for it. The connection is disconnected in finally on every path.
		HttpURLConnection urlConnection = null;
		try {
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.setRequestMethod("POST");
			// Only the connect timeout is set, at 10 seconds; no read timeout is set.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			// The bearer path reads the stored token file and takes access_token from it with
			// parseToken. The calls made in this class always pass false.
			if (withBearer) {
				String token;
				try {
					token = this.parseToken(PromtPassportUtils.readTokenFile(getApplicationContext()));
				} catch (Exception e) {
					// Токен недоступен: запрос не отправляется, callback не вызывается
					return;
				}
				urlConnection.setRequestProperty("Authorization", "Bearer " + token);
			}

			// These headers are applied after Authorization, so a map with its own Authorization
			// entry would overwrite the bearer value.
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					urlConnection.setRequestProperty(h.getKey(), h.getValue());
				}
			}

			// Content-Type and Content-Length are sent only when there is a body. The length
			// counts UTF-8 bytes, so "é" counts as 2 and not 1.
			if (body != null && !body.isEmpty()) {
				byte[] bytes = body.getBytes("UTF-8");
				urlConnection.setRequestProperty("Content-Type", contentType);
				urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
				urlConnection.getOutputStream().write(bytes);
			}

			// This call sends the request and waits for the status line.
			int responseCode = urlConnection.getResponseCode();
			// On a 401 a token refresh runs before the error branch reads the body. The request
			// itself is not repeated, and its response still ends as an error.
			if (responseCode == 401) {
				PromtPassportUtils.refreshToken(getApplicationContext());
				this.parseToken(PromtPassportUtils.readTokenFile(getApplicationContext()));
			}
			if (responseCode > HttpURLConnection.HTTP_OK && responseCode < 400) {
				// Коды 201-399 считаются ошибкой
				InputStream inputStream = urlConnection.getInputStream();
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder buffer = new StringBuilder();
				int read;
				// Reads one character at a time until read returns -1 at end of stream.
				while ((read = reader.read()) >= 0) {
					buffer.append((char) read);
				}
				String error = buffer.toString();
				throw new Exception(error);
			}
			if (responseCode >= 400) {
				// Ошибка
				InputStream inputStream = urlConnection.getErrorStream();
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder buffer = new StringBuilder();
				int read;
				while ((read = reader.read()) >= 0) {
					buffer.append((char) read);
				}
				String error = buffer.toString();
				throw new Exception(error);
			}

			// Ошибки нет
			InputStream inputStream = urlConnection.getInputStream();
			Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder buffer = new StringBuilder();
			int read;
			while ((read = reader.read()) >= 0) {
				buffer.append((char) read);
			}
			String result = buffer.toString();
			cb.Call(result, null);

		} catch (Exception ex) {
			// ex.toString() is the exception class name followed by the message. The checks
			// therefore look for substrings: "invalid_data" shows the auth error toast, while host
			// lookup failures and every other error show the connection error toast.
			String msg = ex.toString();
			if (msg.contains("invalid_data")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.auth_error, Toast.LENGTH_SHORT).show();
					}
				});				
			} else
				if (msg.contains("No address associated with hostname")) {
					runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_SHORT).show();
					}
				});	
				} else {
					runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_SHORT).show();
					}
				});	
			}				

			// The same text, with the class name included, goes to the callback as the error,
			// which passportTokenReceived treats as a failed sign-in.
			cb.Call(null, ex.toString());
		} finally {
			// urlConnection stays null if the URL could not be built or opened, so the check
			// avoids a second exception here.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}



	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Инициализирует активити и клиенты входа через внешние сервисы.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Initialises the activity and the external sign-in clients.
	 * \htmlonly </div> \endhtmlonly
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The toolbar's navigation button goes through onBackPressed, so it also starts the
		// background token refresh.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Preferences and the token load before any client is built, so deviceId and promtToken
		// are set before any button can start a request.
		InitPrefs();

		net.danlew.android.joda.JodaTimeAndroid.init(this);

		// Requests an ID token for the configured Google client id, plus email; handleGoogleLogin
		// depends on that ID token being present.
		googleSignInClient = GoogleSignIn.getClient(this,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(getGoogleClientId())
						.requestEmail()
						.build());

		FacebookSdk.setApplicationId(getFBClientId());
		FacebookSdk.sdkInitialize(this, RC_FACEBOOK_LOGIN);

		facebookCallbackManager = com.facebook.CallbackManager.Factory.create();
		facebookLoginManager = LoginManager.getInstance();
		// Only onSuccess continues to the Passport request. Cancel does nothing and errors are
		// only logged, and neither path has a progress dialog to dismiss.
		facebookLoginManager.registerCallback(facebookCallbackManager, new com.facebook.FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleFacebookLogin(loginResult);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
				Log(exception.toString());
			}
		});

		// The VK client id from ConfigFile must be a decimal integer; otherwise Integer.parseInt
		// throws NumberFormatException and onCreate fails.
		com.vk.sdk.VKSdk.customInitialize(this, Integer.parseInt(getVKClientId()), "5.80");

		// Same shape as the Facebook callback: only a result leads to a Passport request, and an
		// error is only logged.
		vkontakteCallback = new com.vk.sdk.VKCallback<com.vk.sdk.VKAccessToken>() {
			@Override
			public void onResult(com.vk.sdk.VKAccessToken res) {
				handleVkontakteLogin(res);
			}

			@Override
			public void onError(VKError error) {
				// Ошибка авторизации
				Log(error.toString());
			}
		};

		// Defaults to false when the intent has no such extra.
		boolean closeAfterLogin = getIntent().getBooleanExtra(CLOSE_AFTER_LOGIN, false);
		_closeAfterLogin = closeAfterLogin;
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Вызывается при уничтожении активити.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Called when the activity is destroyed.
	 * \htmlonly </div> \endhtmlonly
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает событие при клике на кнопку в интерфейсе пользователя.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes the event when clicking on the button in the user interface.
	 * \htmlonly </div> \endhtmlonly
	 */
	public void onClick(View view) {
		// Button ids are dispatched here. The Promt branch repeats loginPromt's thread work
		// without its empty-login check, and the Facebook and VK branches repeat loginFB and
		// loginVK inline.
		int id = view.getId();
		if (id == R.id.buttonPromt) {
			ClearLog();
			new Thread() {
				@Override
				public void run() {
					passportTokenGetForUser(login.getText().toString().replaceAll(" ", ""), password.getText().toString());
				}
			}.start();
		} else if (id == R.id.buttonRegister) {
			ClearLog();
			new Thread() {
				@Override
				public void run() {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigFile.getPassportRegisterUrl(AccountActivityBase.this)));
					startActivity(browserIntent);
				}
			}.start();
		} else if (id == R.id.buttonGoogle) {
			loginGoogle();
		} else if (id == R.id.buttonFacebook) {
			ClearLog();
			List<String> permissions = new ArrayList<>();
			permissions.add("email");
			facebookLoginManager.logInWithReadPermissions(this, permissions);
		} else if (id == R.id.buttonVkontakte) {
			ClearLog();
			String[] fingerprints = com.vk.sdk.util.VKUtil.getCertificateFingerprint(this, getPackageName());
		
			for (String fp : fingerprints) {
				Log.d("AVEAVE sha", fp.toString());
			}
		
			com.vk.sdk.VKSdk.login(this, "email");		
		} else if (id == R.id.buttonRefreshToken) {
			// passportTokenRefresh has an empty body in this class, so this thread does nothing
			// unless a subclass overrides it.
			new Thread() {
			@Override
			public void run()
			{
					passportTokenRefresh();
				}
			}.start();
		} else if (id == R.id.buttonSignOut) {
			// Signing out runs directly on the UI thread, unlike the sign-in requests.
			logOff();
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Обрабатывает результаты входа через Google, Facebook и Vkontakte.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Processes the results of Google, Facebook and Vkontakte sign-in.
	 * \htmlonly </div> \endhtmlonly
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Google results go to handleGoogleLogin and Facebook results to the callback manager. VK
		// results go to the SDK call first and reach the superclass only when that call returns
		// false.
		if (requestCode == RC_GOOGLE_LOGIN) {
			super.onActivityResult(requestCode, resultCode, data);
			handleGoogleLogin(data);
		} else if (requestCode == RC_FACEBOOK_LOGIN) {
			super.onActivityResult(requestCode, resultCode, data);
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == RC_VKONTAKTE_LOGIN) {
			if (!com.vk.sdk.VKSdk.onActivityResult(requestCode, resultCode, data, vkontakteCallback))
				super.onActivityResult(requestCode, resultCode, data);
		} else {
		super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Вызывается при успешном подключении.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Called when the billing connection is established.
	 * \htmlonly </div> \endhtmlonly
	 */
	protected void onConnected() {
		// Passes the billing connection on to the fragment in content_frame, cast to
		// AccountFragmentBase. When there is no fragment, nothing is notified.
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager == null) {
			return;
		}
		AccountFragmentBase fragment = (AccountFragmentBase) fragmentManager.findFragmentById(R.id.content_frame);
		if (fragment != null) {
			fragment.onBillingConnected();
		}
	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Заменяет избранное в аккаунте на избранное в файле.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Replaces the account favorites with the favorites in the file.
	 * \htmlonly </div> \endhtmlonly
	 */
	private void writeFavoritesToLogFile() {
		History history = new Favorites();
		// The elements are copied into a list first, so they survive the clear that follows.
		Queue<HistoryElement> queue = history.getElements(getApplicationContext());
		ArrayList<HistoryElement> l = new ArrayList<HistoryElement>();
		l.addAll(queue);

		// Favorites and the favorite log file are both cleared before every element is re-added
		// through Favorites.get() with 1000 as the last argument, so they are recorded again from
		// scratch.
		history.clear(getApplicationContext());
		new FavoriteLog(getApplicationContext()).fileDeleted(getApplicationContext());

		for (HistoryElement h : l) {
			Favorites.get().add(getApplicationContext(), h, 1000);
		}

	}

	/**
	 * \~russian \htmlonly <div class='tab'> \endhtmlonly
	 * Инициализирует дерево UI.
	 * \~english \htmlonly <div class='tab'> \endhtmlonly
	 * Initialises the UI tree.
	 * \htmlonly </div> \endhtmlonly
	 */
	protected void initFragment(Bundle savedInstanceState) {
		// A fragment is added only when there is no saved state, and both callers pass null.
		// AccountLoginFragment goes into content_frame when there is no token, and
		// AccountInfoFragment otherwise.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager == null) {
				return;
			}

			FragmentTransaction transaction;
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content_frame, getPromtToken() == null ? new AccountLoginFragment() : new AccountInfoFragment());
			transaction.commit();
        }
	}

	public void startBilling() {}

	public void buySubscription(String subscriptionSKU) {}

	public List<PurchaseHistoryRecord> getPurchaseHistory() {
		List<PurchaseHistoryRecord> result = new ArrayList<PurchaseHistoryRecord>();
		return result;
	}
	
    /**
     * Returns "" here; isMyPayProvider compares the user's provider against this value.
     */
    protected String getPayProvider() {
        return "";
    }
	
    /**
     * Возвращает сведения о продуктах, доступных для покупки, или пустой список, если его не удалось получить.
     * @param payProvider Имя провайдера покупок
     * @param productSkus Идентификаторы покупок
     * @return Сведения о продуктах, доступных для покупки, или пустой список, если его не удалось получить.
     * @throws RemoteException
     * @throws JSONException
     */
    protected Hashtable<String, InAppProduct> getInAppPurchases(final String payProvider, final String... productSkus) throws
            RemoteException, JSONException {
        throw new RuntimeException("NotImplemented");
    }
	
    public String getSubscriptionsUrl() {
        return "";
    }

	public boolean isOldSubscription(String subscriptionSKU) {
		return false;
	}

	/**
	 * Compares case-insensitively, so "Google" matches "google". A null user provider gives false,
	 * and with "" from getPayProvider the result is true only when the user's provider is also
	 * empty.
	 */
	public boolean isMyPayProvider() {
		PromtUserInfo userInfo = PromtPassportUtils.getUserInfoFromToken(this);
		String currentPayProvider = getPayProvider();
		String userPayProvider = userInfo.payProductInfo.payProvider;

		return currentPayProvider.equalsIgnoreCase(userPayProvider);
	}	
	
	/**
	 * Clears the token in memory and in PromtPassportUtils before rebuilding the fragment, so
	 * initFragment sees null and shows AccountLoginFragment.
	 */
	private void signOut()
    {
		updateUI(null);
		initFragment(null);
    }

}
