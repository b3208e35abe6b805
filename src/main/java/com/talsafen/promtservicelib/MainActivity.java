/*
 * Base activity that tracks connectivity and roaming, decides whether to run in a reduced-traffic
 * mode, and offers About and roaming dialogs. onCreate registers a receiver, and each connectivity
 * event goes through changeNetwork to networkConnected. That either asks about roaming through
 * onShowRoamingDialog or calls setEconomyTraffic, which reports online or offline to Tracker. In
 * reduced mode setEconomyTraffic also broadcasts MINIMIZE_TRAFFIC_ACTION and stops phrase-book
 * installs. The preference is cached in static fields shared by all instances, so it must be
 * loaded through getPrefMinimizeTraffic(SharedPreferences, String) before the no-argument getter
 * reports it.
 */
package com.talsafen.promtservicelib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.test.EmulationRoaming;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity  extends Activity {
	
	/**
	 * Last observed connection state; changeNetwork compares each new reading against it so that
	 * only transitions trigger connect or disconnect handling.
	 */
	public boolean hasConnection = false;
	/**
	 * Set in onResume and cleared in onPause; onShowRoamingDialog does nothing while it is false.
	 */
	protected boolean isActivityVisible;
	
	/**
	 * True from onCreate until changeNetwork has handled the first connectivity event.
	 */
	protected boolean isFirstConnection;
	
	
	/**
	 * Last reduced-traffic state, static so isMinimizeTrafficMode and setEconomyTraffic share it
	 * across instances; isMinimizeTrafficMode returns the previous value if its own computation
	 * throws.
	 */
	private static boolean minimizeTrafficMode;
	/**
	 * Cached copy of the stored preference; false until one of the SharedPreferences-based
	 * accessors has run.
	 */
	private static boolean prefMinimizeTraffic;

	public static final String MINIMIZE_TRAFFIC_ACTION =
			"com.talsafen.promtservicelib.MINIMIZE_TRAFFIC_ACTION";
	public static final int START_PREFERENCE_REQUEST_CODE = 259;
	/**
	 * Returns only the cached value and never reads storage.
	 */
	public static boolean getPrefMinimizeTraffic() {
		return prefMinimizeTraffic;
	}

	/**
	 * Reads the stored flag, defaulting to false when the key is missing or the read throws, and
	 * refreshes the static cache with whatever it returns.
	 */
	public static boolean getPrefMinimizeTraffic(SharedPreferences sharedPref, String key) {
		
		boolean en = false;
		try {
			en = sharedPref.getBoolean(key, false);	
		} catch (Exception e) {
		}
		
		setPrefMinimizeTraffic(en);
		return en;
	}
	private static void setPrefMinimizeTraffic(boolean prefMinimizeTraffic) {
		MainActivity.prefMinimizeTraffic = prefMinimizeTraffic;
	}
	/**
	 * The cache is updated before the write, so if committing throws, memory already differs from
	 * storage and the Tracker event is skipped.
	 */
	public static void setPrefMinimizeTraffic(SharedPreferences sharedPref, 
			String key, boolean value) {
		try {
			setPrefMinimizeTraffic(value);
			sharedPref.edit()
					.putBoolean(key, value)
					.commit();
			Tracker.eventPrefMinimizeTrafficOnRoaming(value);
		} catch (Exception e) {
		}
	}

	/**
	 * Reduced traffic applies only when the cached preference is on and the device is roaming;
	 * with the preference off, short-circuit evaluation means isRoaming is never called.
	 */
	public static boolean isMinimizeTrafficMode(Context context) {
		try {
			minimizeTrafficMode = getPrefMinimizeTraffic() && 
				(PMTNetUtils.isRoaming(context));
		} catch (Exception e) {}
		
		return minimizeTrafficMode;
	}

	public boolean isLangRussian() {
		// Compares the three-letter ISO 639-2 code of the default locale, so any Russian locale
		// variant matches.
		return Locale.getDefault().getISO3Language().equals("rus");
	}

	public boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		return (config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	public boolean isTablet() {
		return PMTUtils.isTablet(this);
	}
	/**
	 * Fills the About view with a version line and a send-message line formatted with the app
	 * title and version name. License and privacy texts appear as clickable HTML only when their
	 * strings are non-empty, and the caption and link views are always hidden. Failure to read
	 * package info ends the method silently, and other runtime errors are only printed.
	 */
	public static void showAbout(Context context, DialogInterface.OnDismissListener dissmisListener) {
  		try {
  			LayoutInflater i = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View aboutView = i.inflate(R.layout.about, null);

			TextView v  = (TextView) aboutView.findViewById(R.id.tvVer);
			
  			PackageInfo pi;
  			PackageManager manager = context.getPackageManager();
  							
  			pi = manager.getPackageInfo(context.getPackageName(), 0);			
  			v.setText(context.getString(R.string.app_ver_string) + " " + pi.versionName);	

			v  = (TextView) aboutView.findViewById(R.id.tvLicense);
  			String tmp = context.getString(R.string.app_license_message);
  			if (tmp == null || tmp.isEmpty()) {
  				v.setVisibility(View.GONE);
  			} else {
  				v.setMovementMethod(LinkMovementMethod.getInstance());
  				v.setText(Html.fromHtml(tmp));
  				v.setVisibility(View.VISIBLE);
  			}

			v  = (TextView) aboutView.findViewById(R.id.tvPrivacyPolicy);
  			tmp = context.getString(R.string.app_privacy_policy_message);
  			if (tmp == null || tmp.isEmpty()) {
  				v.setVisibility(View.GONE);
  			} else {
  				v.setMovementMethod(LinkMovementMethod.getInstance());
  				v.setText(Html.fromHtml(tmp));
  				v.setVisibility(View.VISIBLE);
  			}
  			
			// send message link
			v  = (TextView) aboutView.findViewById(R.id.tvEmail);
  			v.setMovementMethod(LinkMovementMethod.getInstance());
  			String appTitle = context.getString(R.string.app_name_about);
  			// An empty about-specific name falls back to the general app name; the chosen title
  			// feeds both the send-message text and the title view.
  			if(appTitle.isEmpty()) {
  				appTitle = context.getString(R.string.app_name);
  			}  			
  			// The format string receives the title as its first argument and the version name as
  			// its second.
  			String text = String.format(context.getString( R.string.app_send_message), appTitle, pi.versionName);
  			v.setText(	Html.fromHtml(text));
  			
			//app title
			v  = (TextView) aboutView.findViewById(R.id.tvAppTitle);
  			v.setText(appTitle);

			v  = (TextView) aboutView.findViewById(R.id.tvPromtLinkCaption);
  			TextView v2 = (TextView) aboutView.findViewById(R.id.tvPromtLink);

			v2.setVisibility(View.GONE);
		
			v.setVisibility(View.GONE);

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
			builder.setView(aboutView);
			builder.setTitle(R.string.about_title);

			builder.setIcon(context.getApplicationInfo().icon);
			builder.setOnDismissListener(dissmisListener);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
  		} 	catch (PackageManager.NameNotFoundException e) {
  			// there is nothing to do
  		} catch (RuntimeException e) {
  			e.printStackTrace();		
  		}
 	}

	/**
	 * Older variant built with the platform AlertDialog.Builder; it always uses app_name, takes no
	 * dismiss listener and leaves the title and link views as the layout defines them.
	 */
	public static void showAbout_oldgui(Context context) {
		try {
			LayoutInflater i = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View aboutView = i.inflate(R.layout.about, null);

			TextView v = (TextView) aboutView.findViewById(R.id.tvVer);

			PackageInfo pi;
			PackageManager manager = context.getPackageManager();
			pi = manager.getPackageInfo(context.getPackageName(), 0);

			v.setText(context.getString(R.string.app_ver_string) + " "
					+ pi.versionName);

			v = (TextView) aboutView.findViewById(R.id.tvLicense);
			String tmp = context.getString(R.string.app_license_message);
			if (tmp == null || tmp.isEmpty()) {
				v.setVisibility(View.GONE);
			} else {
				v.setMovementMethod(LinkMovementMethod.getInstance());
				v.setText(Html.fromHtml(tmp));
				v.setVisibility(View.VISIBLE);
			}

			v = (TextView) aboutView.findViewById(R.id.tvPrivacyPolicy);
			tmp = context.getString(R.string.app_privacy_policy_message);
			if (tmp == null || tmp.isEmpty()) {
				v.setVisibility(View.GONE);
			} else {
				v.setMovementMethod(LinkMovementMethod.getInstance());
				v.setText(Html.fromHtml(tmp));
				v.setVisibility(View.VISIBLE);
			}

			// send message link
			v = (TextView) aboutView.findViewById(R.id.tvEmail);
			v.setMovementMethod(LinkMovementMethod.getInstance());
			String appTitle = context.getString(R.string.app_name);

			String text = String.format(
					context.getString(R.string.app_send_message), appTitle,
					pi.versionName);
			v.setText(Html.fromHtml(text));

			new AlertDialog.Builder(context)
					.setView(aboutView)
					.setTitle(R.string.about_title)
					.setIcon(context.getApplicationInfo().icon)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();

		} catch (PackageManager.NameNotFoundException e) {
			// there is nothing to do
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook for subclasses, called when the preferences button in alertEconomyTrafficDialogTwo is
	 * pressed.
	 */
	protected void onStartPreferences() {
	}

	/**
	 * Called from setEconomyTraffic; its counterpart also runs on disconnect transitions in
	 * changeNetwork. Overrides should call super to keep Tracker's online flag in step.
	 */
	protected void onNetworkConnect() {
		Tracker.setOnlineMode(true);
	}
	protected void onNetworkDisconnect() {
		Tracker.setOnlineMode(false);
	}
	
	/**
	 * When roaming, the decision is deferred to onShowRoamingDialog; otherwise reduced traffic is
	 * switched off and the online state is reported.
	 */
	protected void networkConnected() {		
     	if (PMTNetUtils.isRoaming(this)) {
     		onShowRoamingDialog();
     	} else {
     		setEconomyTraffic(false);
     	}		
	}

	/**
	 * There are three outcomes. True runs onMinimizeTraffic and then falls through to
	 * onNetworkDisconnect, so reduced mode is reported as offline. False with a network reports
	 * online and returns, and false without one reports offline.
	 */
	protected void setEconomyTraffic(boolean value) {
		minimizeTrafficMode = value;
		if (minimizeTrafficMode) {
			onMinimizeTraffic();
		} else {
			if (PMTNetUtils.isNetworkConnected(this)) {
				onNetworkConnect();
				
				return;
			}
		}
		onNetworkDisconnect();
	}

	public void networkConnected_PMTProjActivity(final IPromtConnector proj, final PMTActivityHelper helper) {
		// Debug roaming is cleared first so the isRoaming check sees the real state; when not
		// roaming it is then set to EmulationRoaming.ENABLE.
		PMTNetUtils.setDebugRoaming(false);
		if (PMTNetUtils.isRoaming(this)) {
			onRoaming(true);		
		} else {
			PMTNetUtils.setDebugRoaming(EmulationRoaming.ENABLE);
		}			

		// Only calls made after the first connectivity event has been handled schedule the delayed
		// initialisation.
		if (isFirstConnection) {
			return;
		}		
     	final Timer timer = new Timer();
		// Runs once, after 5000 ms, on the Timer's own thread rather than the UI thread. initApp
		// is called only when no connector was passed, and the timer is then cancelled so its
		// thread ends. Exceptions, including any from initApp, are swallowed.
		timer.schedule(new TimerTask() {
			public void run() {
				try {
							if (proj == null) {
								helper.initApp(false, true);
							}
						 timer.cancel();
						 timer.purge();
		     	
				} catch (Exception e) {
				}
			}
		}, 5000);
	}
	
	/**
	 * The roaming event is always reported as true; the argument only decides whether
	 * EmulationRoaming.hide runs.
	 */
	public void onRoaming(boolean isOnline) {
		try {
			Tracker.eventRoaming(true);
			if (isOnline) {
				EmulationRoaming.hide();
			}
		} catch (Exception e) {}
	}	
	
	/**
	 * Posted by checkUpdatePhraseBook, it re-checks conditions when it runs. It skips the message
	 * in reduced-traffic mode, while the server list is still null, or when the activity is
	 * finishing.
	 */
	Runnable runShowUpdatePhraseBook = new Runnable() {
		
		@Override
		public void run() {
			try {
				if(isMinimizeTrafficMode(MainActivity.this)) {
					return;
				}
				
				if(PhraseBookHelper.getServerPhraseBooks() != null) {
					if (!isFinishing()) {
						PhraseBookHelper.showUpdatePhraseBookMessage(MainActivity.this);
					}
				}
			} catch (Exception e) {
			}
		}
	};



	
	protected BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
     		final String action = intent.getAction();
            // Only CONNECTIVITY_ACTION is acted on, matching the filter registered in onCreate.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	changeNetwork();
            }
        }
	};  	
	/**
	 * The first event after onCreate always goes to networkConnected, whatever the state, so the
	 * roaming and traffic decision is made once at start; afterwards only edges count. Example:
	 * with hasConnection true and no network now, onNetworkDisconnect runs and hasConnection
	 * becomes false; a repeated no-network event then does nothing.
	 */
	public void changeNetwork() {
		if (isFirstConnection) {
			networkConnected();
			isFirstConnection = false;
			return;
		}
		
 		boolean currentConHas = PMTNetUtils.isNetworkConnected(this);
 		
 		if (currentConHas && !hasConnection) {
 			networkConnected();
 		} else if (!currentConHas && hasConnection) {
 			onNetworkDisconnect();
 		}
 		hasConnection = currentConHas;

	}	
	
	/**
	 * Offers three choices under the given caption. The preferences button closes and calls
	 * onStartPreferences, the no button has no listener, and yes closes and runs runYes on the UI
	 * thread. Any exception while building is swallowed.
	 */
	public void alertEconomyTrafficDialogTwo(final Context context, int captionId,
													final Runnable runYes) {
		try {

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
					context);
			builder.setMessage(captionId);
			builder.setTitle(context.getApplicationInfo().labelRes);
			builder.setIcon(context.getApplicationInfo().icon);
			builder.setCancelable(false);
			
			builder.setPositiveButton(R.string.pref_dialog_title,
			     new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
		                 dialog.cancel();
		                 onStartPreferences();
			         }
			     });
			builder.setNeutralButton(R.string.no, null);	

			builder.setNegativeButton(R.string.yes,
			     new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
				                 dialog.cancel();
				                 runOnUiThread(runYes);
			             }
			     });						
			builder.show();
		}
		catch (Exception exc) { 
		}	
	}
	
	/**
	 * Static notice with the roaming-disabled text and a single OK button; errors are swallowed.
	 */
	public static void alertEconomyTrafficDialog(final Context context) {
		try {

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

			builder.setMessage(R.string.pb_off_func_on_roaming_text);
			builder.setTitle(context.getApplicationInfo().labelRes);
			builder.setIcon(context.getApplicationInfo().icon);
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.ok, null);

			builder.show();
		}
		catch (Exception exc) { 
		}		
	}	
	
	/**
	 * Order matters. A stored reduced-traffic preference turns the mode on without asking. If
	 * Dialogs.isShowRoamingDlg shows the question was already asked in this process, the mode is
	 * forced off. If the activity is not visible nothing happens and the flag stays unset, so a
	 * later call can still ask.
	 */
	protected void onShowRoamingDialog() {		
	
		if (getPrefMinimizeTraffic()) {
			setEconomyTraffic(true);
			return;
		}		
		
		if (Dialogs.isShowRoamingDlg) {
			setEconomyTraffic(false);
			return;
		}		
				

		if (!isActivityVisible) {
			return;
		}		
				
		// Set before the dialog is built so that later calls and other instances do not ask again.
		Dialogs.isShowRoamingDlg = true;
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
				this);
		builder.setMessage(R.string.roaming_alert2);
		builder.setTitle(getApplicationInfo().labelRes);
		builder.setIcon(getApplicationInfo().icon);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes,
			     new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			                      dialog.cancel();
			                      // setEconomyTraffic runs before the onClickYesRoamingDialog
			                      // hook, so the hook sees the mode already applied.
			                      setEconomyTraffic(true);
			                      onClickYesRoamingDialog();		          
			             }
			     });		
		builder.setNegativeButton(R.string.no,
			     new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
		                 dialog.cancel();
		                 setEconomyTraffic(false);
			             }
			     });	
		builder.show();	
	}		
	
	protected void onMinimizeTraffic() {
		// Components listening for MINIMIZE_TRAFFIC_ACTION are told to cut traffic, and any
		// running phrase-book installation is asked to stop.
		Intent i= new Intent(MINIMIZE_TRAFFIC_ACTION);
		sendBroadcast(i);
		stopUpdatePhraseBook(this);
	}
	
	/**
	 * A null context is ignored, and ACTION_STOP is broadcast only while PhraseBookHelper reports
	 * an installation in progress.
	 */
	public static void stopUpdatePhraseBook(Context context) {
		if(context == null) {
			return;
		}
		if(PhraseBookHelper.hasInstallingPhraseBook()) {
			Intent intent = new Intent();
			intent.setAction(PhraseBookInstallerService.ACTION_STOP);
			
			context.sendBroadcast(intent);
		}
	}	
	
	public void onClickYesRoamingDialog() {
	}
	
	/**
	 * Calls the framework invalidateOptionsMenu only when PMTUtils.hasActionBar is true.
	 */
	protected void InvalidateOptionsMenu() {
		if (PMTUtils.hasActionBar()) {
			invalidateOptionsMenu();
		}	
			
	}		
	
	/**
	 * Runs the server check only while isCheckUpdatePhraseBook is false. It then posts
	 * runShowUpdatePhraseBook on the decor view to run 15000 ms later on the UI thread.
	 */
	public void checkUpdatePhraseBook() {
		try {
			if(!PhraseBookHelper.isCheckUpdatePhraseBook()) {
				PhraseBookHelper.runCheckForNewPhraseBook(this, null);
				Window window = this.getWindow();
				View view = window.getDecorView();
				view.postDelayed(runShowUpdatePhraseBook, 15000);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	

	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView, so subclasses relying on the no-title
		// branch must call super.onCreate before setting content. Any failure here, such as
		// getActionBar returning null, is swallowed.
		boolean hasActionBar = PMTUtils.hasActionBar();
		
		try {
			if (hasActionBar) {
				ActionBar actionBar = getActionBar();
				actionBar.setSubtitle(R.string.app_name_small);
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);	
			}
		} catch (Exception e2) {
		}
		// Marks the next connectivity event as the first one, which changeNetwork handles
		// specially.
		isFirstConnection = true;
		
 		// Seeded before the receiver is registered so the first comparison has a baseline.
 		hasConnection = PMTNetUtils.isNetworkConnected(this);
     	registerReceiver(mNetworkStateIntentReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));  					

		
	}
	
	@Override
	protected void onDestroy() {
		try {

			// Errors such as the receiver not being registered are swallowed so super.onDestroy
			// always runs.
			unregisterReceiver(mNetworkStateIntentReceiver);
		} catch (Exception e) {}

		super.onDestroy();
	}	
	
   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	   try {
		 switch (item.getItemId()) {			
	        // The home button opens the About dialog with an empty dismiss listener instead of
	        // navigating up. Other items go to the superclass, and an exception still reports the
	        // item as handled.
	        case android.R.id.home:        	
	        	showAbout(MainActivity.this, new DialogInterface.OnDismissListener() {		
					@Override
					public void onDismiss(DialogInterface arg0) {
					}
				});
	            break;			
		 default:
            return super.onOptionsItemSelected(item);
		 }

	    } catch (Exception e) {
		}		 
        return true;
    }
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops onShowRoamingDialog from asking while the activity is in the background.
		isActivityVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		isActivityVisible = true;

	}	
	

}
