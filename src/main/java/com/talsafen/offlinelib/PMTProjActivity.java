/*
 * Adapts the shared translator activity base to an offline build. onCreate loads a private
 * preferences file. licenseAllow sets static feature flags on helper classes, runs Init, then
 * registers a receiver that rebuilds the translator and dialog pages whenever a content pack is
 * installed or uninstalled; onDestroy unregisters it. checkDataLocation blocks use when data is
 * configured on external storage that is missing, offering a relaunch or an exit. updateTitle and
 * getActiveCommandId share the same title strings, so the current drawer command is recovered from
 * the activity title.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;

import java.util.ArrayList;
import java.util.List;

public class PMTProjActivity extends PMTProjActivityBase {

		/**
		 * Key in prefsUser: 0, also the default when the key is absent, means createConnector has
		 * not yet run its first-call branch; it then stores 1.
		 */
		public static final String PREF_INSTALL_ALL_DIALOG = "PREF_INSTALL_ALL_DIALOG";
	  /**
	   * Assigned in onCreate, so createConnector must not be called before onCreate.
	   */
	  public SharedPreferences prefsUser;
	  /**
	   * Assigned only in licenseAllow; onDestroy attempts to unregister it whenever it is
	   * non-null.
	   */
	  MyBroadcastReceiver myReceiver = null;
	  
	  public class SdCardRemovedReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
      	  }
      }
	  
	  /**
	   * Inner class, so onReceive can call the activity's InitTranslatorPage and updateDialogPage
	   * directly.
	   */
	  private class MyBroadcastReceiver extends BroadcastReceiver {

	        public MyBroadcastReceiver() {
	            super();
	        }

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent == null)
	                return;

	            // Get the action
	            String action = intent.getAction();
	            if (action == null)
	                return;

	            // Only the two actions added to the filter in licenseAllow trigger a refresh; push
	            // channels are re-registered before the pages are rebuilt.
	            if (action.equals(ContentInstallerService.ACTION_INSTALLED) || action.equals(ContentInstallerService.ACTION_UNINSTALLED)) {
	                LanguagePackHelper.registerPushChannels(context);
	                InitTranslatorPage();
	                updateDialogPage();
	            }
	        }

	    }
	  
	  
	  /**
	   * True means data is unreachable: the stored location is external and no external SD card
	   * exists. No UI is shown here.
	   */
	  @Override
	  public boolean checkDataLocation() {
	    return DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal
	            && !DataLocationManager.isExternalSDCardExist(this);
	  }
	  
	  @Override
	  public boolean checkDataLocation(DialogInterface.OnClickListener cancelDlgListener) {
	    // Returns true when data is reachable; otherwise shows a blocking dialog and returns
	    // false, so callers must stop their work on false.
	    boolean sdExists = DataLocationManager.isExternalSDCardExist(this);

	    if (DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal && !sdExists) {
	    	 final androidx.appcompat.app.AlertDialog dlg;
	    	 androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
	    	 
	    	 builder.setMessage(R.string.external_storage_unavailable);
	    	 // Back press cannot dismiss it; the user must choose retry or cancel.
	    	 builder.setCancelable(false);
	          
	      	 // A null listener here; the real handler is attached in onShow because the default
	      	 // button handler would only dismiss the dialog.
	      	 builder.setPositiveButton(R.string.retry, null);
	         builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	  	          public void onClick(final DialogInterface dialog, int id) {
	  	              dialog.cancel();
	  	            finish();
	  	          }
	  	      });
	    	
	    	// Created before the show listener because getButton only returns the dialog's buttons
	    	// once it has been shown.
	    	dlg=builder.create();
	    	// The retry button restarts the app instead of just closing the dialog
	    	dlg.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button button = (dlg).getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                    
           	        	  // Finishes this activity and starts the package's launch intent with
           	        	  // CLEAR_TOP, so the app starts over and checkDataLocation runs again.
           	        	  Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
           	        	  launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	        	  finish();
           	              startActivity(launchIntent);
                        }
                    });
                }
            });
	        dlg.show();
	        // False while the dialog is up; the user's choice decides what happens next.
	        return false;
	    }
	    return true;
	  }

	  @Override
	  @SuppressLint("NewApi")
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    prefsUser = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
	    
	    PMTUtils.getExternalFilesDir2(this);
	  } 
	  
	  @Override 
	  protected void onDestroy(){
	      super.onDestroy();
	      
	      // Failures from unregistering are swallowed so teardown never throws, e.g. when
	      // registration in licenseAllow failed after myReceiver was assigned.
	      try{
	    	  if (myReceiver!=null)
	    		  unregisterReceiver(myReceiver);
	      }catch (Exception e){
	    	  
	      }
	   }
	  
	  /**
	   * The static flags are set before Init so that Init and the helpers see this build's
	   * settings.
	   */
	  protected void licenseAllow(Bundle savedInstanceState) {
	    PMTActivityHelper.SHARETEXT_ENABLE = true;
	    PMTActivityHelper.SHARETEXT_NOICON = true;
	    PMTActivityHelper.CLIPBOARD_ENABLE = false;
	    PMTActivityHelper.LINK_ED_VISIBLE = false;
	    PMTActivityHelper.SPEAKER_ENABLE = false;
	    PMTActivityHelper.SHOW_RESULT_HEADER = false;
	    PMTNetUtils.OPEN_URL_DEFAULT_BROWSER = false;
	    PhraseBookHelper.setIsFreeVersion(false);
	    PhraseBookHelper.setShowInstallDialog(false);

	    Init(savedInstanceState);
	    
	    // Registered after Init, so an install broadcast can only rebuild pages that Init has
	    // already set up; a registration failure is logged and the activity keeps running.
	    try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ContentInstallerService.ACTION_INSTALLED);
            filter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
            myReceiver = new MyBroadcastReceiver();
            super.registerReceiver(myReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
	  }
	  
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
	  }

	  @Override
	  protected void startTutorial() {
		    // Starts the tutorial only when it reports it is needed; its result returns with
		    // request code TUTORIAL_CHECK_PERMISSION.
		    if (TutorialActivity.isNeedTutorial(this))
		      startActivityForResult(new Intent(this, TutorialActivity.class), TutorialActivity.TUTORIAL_CHECK_PERMISSION);
	  }

	  @SuppressLint("NewApi")
	  @Override
	  public void invalidateOptionsMenu() {
	    // Below API 11 the call is skipped entirely.
	    if (PMTUtils.isAPI11plus())
	      super.invalidateOptionsMenu();
	  }
	  
	  @Override 
	  protected void setSubtitle(int subtitle) {
		 
		  // 0 means no subtitle: it maps to an empty string, since 0 is not a valid resource id
		  // for getString.
		  String subTitle = subtitle != 0 ? getString(subtitle): "";
		  
		  getSupportActionBar().setSubtitle(subTitle);
	  }
	  
	  @Override
	  protected void updateTitle(DRAWER_MENU_CMD cmd) {
	    // Every title set here must have a matching check in getActiveCommandId, otherwise that
	    // screen is reported as TRANSLATOR; commands not listed leave the title unchanged.
	    switch (cmd) {
	    case TRANSLATOR:
	    	setTitle(R.string.app_name_big);
	      setSubtitle(0);
	      break;
	    case PHRASEBOOK: 
	      setTitle(R.string.phrase_book_title);
	      setSubtitle(0);
	      break;
	    case HISTORY:
	      setTitle(R.string.history_title);
	      setSubtitle(0);
	      break;
	    case FEEDBACK:
	      setTitle(R.string.feedback_title);
	      setSubtitle(0);
	      break;
	    case HELP_FEEDBACK:
	      setTitle(R.string.help_title);
	      setSubtitle(0);
	      break;
	    case DIALOG:
	      setTitle(R.string.dialog_translator_title);
	      setSubtitle(0);
	      break;  
	    default:
	      break;
	    }
	  }
	  
	  @Override
	  public IPromtConnector createConnector() throws PromtServiceException {
		// Only the first call, while the stored value is 0, enters this branch; commit writes 1
		// synchronously and clears the need-update flag.
		if (prefsUser.getInt(PREF_INSTALL_ALL_DIALOG, 0)==0) {
			runOnUiThread(new Runnable() {
		         public void run() {
		         }
		      }); 
	        prefsUser.edit().putInt(PREF_INSTALL_ALL_DIALOG, 1).commit();
	        setNeedUpdate(false);
	      }

	    // The connector itself is supplied by the application object.
	    return ((PMTApplication)getApplication()).getConnector(this);
	  }
	  
	  @Override
	  public ClipboardTranslator createClipboardTranslator() {
	    return new ClipboardTranslatorOffline(); 
	  }
	  
	  @Override
	  protected void onStartPreferences() {
		  startActivityForResult(new Intent(this, PMTPreferences.class), START_PREFERENCE_REQUEST_CODE);
	  }
	  
	  @Override
	  protected void checkUpdates() {
		    // Runs the language-pack check only while the need-update flag is set.
		    if (getNeeedUpdate()) {
			      LanguagePackHelper.startCheckNewLangPack(this, false);
			    }
	  }

	  @Override
	  public int getMaxHisoryItems() {
	    // History size limit reported to the base class.
	    return 1000;
	  }

	  @Override
	  protected boolean isNeedInitDlg() {
	    return OfflineConnector.isNeedInitDlg(this);
	  }

	  @Override
	  public boolean isDirAutoDetectSupported() {
	    return false;
	  }
	  
	  @Override
	  protected boolean checkPhraseBook() {
	    // With no phrase book installed, opens the content screen for the current source and
	    // target language ids and returns false so the caller does not open the phrase book.
	    if (!PhraseBookHelper.hasInstalledPhraseBook(this)) {
	      ContentActivity.start(this, getTransSourceLID().Id(), getTransTargetLID().Id());  
	      return false;
	    }
	    
	    return true;
	  }
	  

	  @Override
	  protected boolean isDeveloperVersion() {
	    return false;
	  }
	  
	  @Override
	  protected DRAWER_MENU_CMD[] createMenuItems() {
	    // List order is drawer order; exactly one of HELP_FEEDBACK or FEEDBACK is added. With help
	    // available: TRANSLATOR, DIALOG, PHRASEBOOK, HISTORY, SPACE, PURCHASE, SETTINGS,
	    // HELP_FEEDBACK, ABOUT (9 items).
	    List<DRAWER_MENU_CMD> items = new ArrayList<DRAWER_MENU_CMD>();
	    items.add(DRAWER_MENU_CMD.TRANSLATOR);
	    items.add(DRAWER_MENU_CMD.DIALOG);
	    items.add(DRAWER_MENU_CMD.PHRASEBOOK);
	    items.add(DRAWER_MENU_CMD.HISTORY);
	    items.add(DRAWER_MENU_CMD.SPACE);
	    items.add(DRAWER_MENU_CMD.PURCHASE);
	    items.add(DRAWER_MENU_CMD.SETTINGS);
	    if (HelpFragment.isHelpAvailable(this))
	      items.add(DRAWER_MENU_CMD.HELP_FEEDBACK);
	    else
	      items.add(DRAWER_MENU_CMD.FEEDBACK);
	    items.add(DRAWER_MENU_CMD.ABOUT);

	    return items.toArray(new DRAWER_MENU_CMD[items.size()]);
	  }
	  
	  @Override
	  protected DRAWER_MENU_CMD getActiveCommandId() {
	    // The active command is worked out by matching the current title against the titles set in
	    // updateTitle. Titles that match none of them fall back to TRANSLATOR.
	    String title = getTitle().toString();
	    if (title.compareTo(getResources().getText(R.string.app_name_big).toString()) == 0)
	      return DRAWER_MENU_CMD.TRANSLATOR;
	    if (title.compareTo(getResources().getText(R.string.phrase_book_title).toString()) == 0)
	      return DRAWER_MENU_CMD.PHRASEBOOK;
	    if (title.compareTo(getResources().getText(R.string.history_title).toString()) == 0)
	      return DRAWER_MENU_CMD.HISTORY;
	    if (title.compareTo(getResources().getText(R.string.dialog_translator_title).toString()) == 0)
	      return DRAWER_MENU_CMD.DIALOG;
	    if (title.compareTo(getResources().getText(R.string.feedback_title).toString()) == 0)
	      return DRAWER_MENU_CMD.FEEDBACK;
	    if (title.compareTo(getResources().getText(R.string.help_title).toString()) == 0)
	      return DRAWER_MENU_CMD.HELP_FEEDBACK;
	    
	    return DRAWER_MENU_CMD.TRANSLATOR;
	  }
	  
	  @Override
	  public void installOcrDataActivity() {
	    // Cancel sits on the neutral button and OK on the negative one; only OK opens the content
	    // screen with the current language pair.
	    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
	    builder.setMessage(R.string.ocr_install_data_msg);
	    builder.setCancelable(true);
	    builder.setNeutralButton(R.string.cancel, null);
	    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

	            public void onClick(final DialogInterface dialog, int id) {
	            dialog.cancel();
	            ContentActivity.start(PMTProjActivity.this, getTransSourceLID().Id(), getTransTargetLID().Id());
	        }
	    });
	    builder.show();
	  }
	  
}
