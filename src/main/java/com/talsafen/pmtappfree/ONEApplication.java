/*
 * Application class that creates the shared service connector lazily with the account constants
 * and sets up AppMetrica when isNeedAppMetrica allows it. On startup it also gives each extra
 * process its own WebView data folder on Android 9 and later, then initialises the AdMob loader
 * with IDs from the config file.
 */
package com.talsafen.pmtappfree;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.talsafen.ads.AdMobLoader;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class ONEApplication extends PMTApplication
{
	/**
	 * Synchronized so concurrent first calls create only one connector; later calls return the
	 * cached one and ignore their context.
	 */
	@Override
	public synchronized IPromtConnector getConnector(Context context)
	{
		if( _connector == null )
			_connector =  new ONEConnector(context,ACC_ID,ACC_KEY);
		return _connector;
	}
	@Override 
	protected void initAppMetrica()
	{

		if(!isNeedAppMetrica())
			return;

		// Creating an extended library configuration.
		YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
		// Setting a custom session timeout
		.withSessionTimeout(1800);

		// Initializing the AppMetrica SDK.
		YandexMetrica.activate(getApplicationContext(), configBuilder.build());
		// Automatic activity tracking
		YandexMetrica.enableActivityAutoTracking(this);
	}


	/**
	 * Account ID and key passed to the connector on its first creation.
	 */
	public final static String ACC_ID="YOUR_ACC_ID";
	public final static String ACC_KEY="YOUR_ACC_KEY";


	private final static int Eldorado=0;
	private final static int Sviaznoy=1;
	private final static int Maximus=2;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Since Android 9 WebView data cannot be shared between processes, so each non-main
		// process gets a folder suffixed with its process name; the main process keeps the
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			String processName = Application.getProcessName();

			if (!getPackageName().equals(processName))
				WebView.setDataDirectorySuffix(processName);
		}
		AdMobLoader.intializeAdmobSDK(this,ConfigFile.getAdmobAppId(),ConfigFile.getAdmobUnitId());

	}
}
