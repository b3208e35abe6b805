/*
 * Sets up the main translator screen on top of PMTProjActivityAD. Before the base initialization
 * runs, it writes static feature flags on PMTActivityHelper, PMTNetUtils and PhraseBookHelper, and
 * it starts clipboard interception once creation finishes. The update check starts a phrase-book
 * check and posts a prompt that runs 15 seconds later, then checks for OCR data on a low-priority
 * thread. Getting the connector from the application also registers the phrase-book push channels.
 * The roaming, storage and network checks show blocking dialogs whose buttons turn economy mode on
 * or off, relaunch the app, retry or finish the activity.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.ads.YandexNativeAd;
import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.hwcn.R;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.NoConnectionFragment;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class TRRUActivity extends PMTProjActivityAD
{
    /**
     * onMinimizeTraffic broadcasts this action, so a receiver must register for this exact string
     * to get it.
     */
    public static final String MINIMIZE_TRAFFIC_ACTION = "com.talsafen.promtservicelib.MINIMIZE_TRAFFIC_ACTION";

	@Override
	protected boolean isDeveloperVersion() { return false; }

	@Override
	public boolean isDirAutoDetectSupported() {	return true; }

	@Override
	public boolean isPhotoSupported() { return true; }

	@Override
	protected boolean needLoginPane() { return true; }

	@Override
	protected void Init(Bundle savedInstanceState)
	{
		// These are static fields, so they are set before super.Init and are in place when the
		// base initialization reads them; they also change the behaviour of every other user of
		// these classes in the process.
		PMTActivityHelper.SHARETEXT_ENABLE = true; // включить отправку текста
		PMTActivityHelper.SHARETEXT_NOICON = true; // не показывать иконку отправки текста
		PMTActivityHelper.CLIPBOARD_ENABLE = false; // выключить буфер обмена
		PMTActivityHelper.LINK_ED_VISIBLE = false; // отключить кнопку "Редактировать текст"
		PMTActivityHelper.SPEAKER_ENABLE = false; // выключить озвучитиель
		PMTActivityHelper.SHOW_RESULT_HEADER = false;	// скрыть заголовок на панели результата контроллера

		PMTNetUtils.OPEN_URL_DEFAULT_BROWSER = false; // открывать URL ссылку самаим приложением
		
		super.Init(savedInstanceState);
	}

	@Override
	public ClipboardTranslator createClipboardTranslator()
	{
		return new ClipboardTranslatorONE();
	}

	/**
	 * checkUpdates posts this on the decor view 15000 ms after starting the phrase-book check, so
	 * it runs on the UI thread. It shows the update prompt only if traffic-minimizing mode is off,
	 * the server list is non-null and the activity is not finishing. Any exception is swallowed,
	 * so a failed check shows nothing.
	 */
	Runnable runShowUpdatePhraseBook = new Runnable() {
		@Override
		public void run() {
			try {
				// в режиме экономии трафика ничего не делаем
				if( PMTProjActivityBase.isMinimizeTrafficMode(TRRUActivity.this) )
					return;

				// A null server list ends the runnable without showing anything, and nothing posts
				// it again.
				if( PhraseBookHelper.getServerPhraseBooks() != null ) {
					// The runnable can fire long after it was posted, so the activity may already
					// be closing by then.
					if( isFinishing() ) return;
					PhraseBookHelper.showUpdatePhraseBookMessage(TRRUActivity.this);
					return;
				}
			} catch( Exception ae ) {

			}
		}
	};

	@Override
	protected void checkUpdates() {
		try {
			// проверка обновлений лексикона
			if( !PhraseBookHelper.isCheckUpdatePhraseBook() ) {
				PhraseBookHelper.runCheckForNewPhraseBook(TRRUActivity.this, null);

				// показываем сообщение об обновлении лексикона с задержкой
				getWindow().getDecorView().postDelayed( runShowUpdatePhraseBook, 15000 );
			}

			// проверка обновлений для OCR
			if( isPhotoSupported() ) {
				// isPhotoSupported always returns true in this class, so this branch always runs.
				// The OCR data check runs off the UI thread at minimum priority so it cannot stall
				// the screen.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						OcrContentManager.checkForNewOcrData(TRRUActivity.this, null);
					}
				});
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		} catch( Exception ae ) {
			ae.printStackTrace();
		}
	}

	/**
	 * Called from createConnector, so the push channels are registered again each time a connector
	 * is created.
	 */
	private void registerPushChannels() {
		// регистрация push-каналов лексиконов
		PromtPush.registersChannels(this, PhraseBookHelper.getPbPushChannels(this) );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These static phrase-book flags are set before super.onCreate, so they are already in
		// place while the base class creates the screen.
		PhraseBookHelper.setIsFreeVersion(false);
		PhraseBookHelper.setShowInstallDialog(false);

		super.onCreate(savedInstanceState);

		// Init runs after super.onCreate, and Init itself sets the helper flags before calling
		// super.Init.
		Init(savedInstanceState);

		// Interception gets its own new ClipboardTranslatorONE, not the instance returned by
		// createClipboardTranslator.
		InterceptClipboardServiceONE.start(this, new ClipboardTranslatorONE());
	}

	// коннектор берется из приложения
	@Override
	public IPromtConnector createConnector() {
		// This cast throws ClassCastException if the application object is not an ONEApplication.
		IPromtConnector connector = ((ONEApplication)getApplication()).getConnector( this );
		registerPushChannels();
		return connector;
	}

    /**
     * This stays null when YandexNativeAd.isSupported returns false, and onTranslate checks for
     * that.
     */
    YandexNativeAd mYyandexNativeAd = null;

    @Override
    public void onInitUI() {
        // биржа рекламы
        if( YandexNativeAd.isSupported(this) )
            mYyandexNativeAd = YandexNativeAd.createAd(this,
                    findViewById(R.id.native_template));
    }

    @Override
    public void onTranslate() {
        // The ad is refreshed after a translation only if it exists and the base class reports it
        // visible.
        if( mYyandexNativeAd != null && isAdVisible() )
            mYyandexNativeAd.updateAd();
    }

    @Override
    public void showAd() {
        FragmentManager fm = getSupportFragmentManager();
        // Pending commits are run first, so findFragmentByTag also finds a dialog fragment whose
        // transaction has not executed yet.
        fm.executePendingTransactions();
        // рекламу не показываем, пока открыт диалоговый переводчик
        Fragment fragment = fm.findFragmentByTag(DRAWER_MENU_CMD.DIALOG.toString());
        if( fragment != null && fragment.isVisible() ) return;
        // This also covers the dialog screen being the active screen when no visible fragment with
        // that tag was found.
        if( getActiveScreenId() == Tracker.Screen.Dialog ) return;
        super.showAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected DRAWER_MENU_CMD[] createMenuItems() {
		// List order is the drawer order. PHRASEBOOK and HELP_FEEDBACK are not added here,
		// although getActiveCommandId and updateTitle handle them.
		ArrayList<DRAWER_MENU_CMD> arayList = new ArrayList<DRAWER_MENU_CMD>();

		arayList.add(DRAWER_MENU_CMD.TRANSLATOR);

		arayList.add(DRAWER_MENU_CMD.DIALOG);

		arayList.add(DRAWER_MENU_CMD.HISTORY);

		arayList.add(DRAWER_MENU_CMD.SPACE);

		arayList.add(DRAWER_MENU_CMD.OFFLINE);

		arayList.add(DRAWER_MENU_CMD.SETTINGS);

		arayList.add(DRAWER_MENU_CMD.FEEDBACK);

        arayList.add(DRAWER_MENU_CMD.ABOUT);

		DRAWER_MENU_CMD[] values = new DRAWER_MENU_CMD[arayList.size()];
		for( int i = 0; i < arayList.size(); i++ )
			values[i] = arayList.get(i);
		return values;
	}


	@Override
	protected DRAWER_MENU_CMD getActiveCommandId() {
		// The current title is matched exactly against the resource strings. A title that matches
		// none, such as the settings screen's, falls back to TRANSLATOR.
		String title = getTitle().toString();
		if( title.compareTo(getResources().getText(R.string.app_name_big).toString()) == 0 )
			return DRAWER_MENU_CMD.TRANSLATOR;
		else if( title.compareTo(getResources().getText(R.string.phrase_book_title).toString()) == 0 )
			return DRAWER_MENU_CMD.PHRASEBOOK;
		else if( title.compareTo(getResources().getText(R.string.history_title).toString()) == 0 )
			return DRAWER_MENU_CMD.HISTORY;
		else if( title.compareTo(getResources().getText(R.string.dialog_translator_title).toString()) == 0 )
			return DRAWER_MENU_CMD.DIALOG;
		else if( title.compareTo(getResources().getText(R.string.feedback_title).toString()) == 0 )
			return DRAWER_MENU_CMD.FEEDBACK;
		else if( title.compareTo(getResources().getText(R.string.help_title).toString()) == 0 )
			return DRAWER_MENU_CMD.HELP_FEEDBACK;
		else return DRAWER_MENU_CMD.TRANSLATOR;
	}

	@Override
	protected void updateTitle(DRAWER_MENU_CMD id) {
		// TRANSLATOR and DIALOG keep the current subtitle, while the other listed ids clear it
		// with setSubtitle(0). An id with no case here, such as OFFLINE, leaves both title and
		// subtitle unchanged.
		switch( id ) {
			case TRANSLATOR : setTitle(R.string.app_name_big); break;
			case DIALOG : setTitle(R.string.dialog_translator_title); break;
			case PHRASEBOOK : setTitle(R.string.phrase_book_title); setSubtitle(0); break;
			case HISTORY : setTitle(R.string.history_title); setSubtitle(0); break;
			case FEEDBACK : setTitle(R.string.feedback_title); setSubtitle(0); break;
			case HELP_FEEDBACK : setTitle(R.string.help_title); setSubtitle(0); break;
		}
	}

	@Override
	protected void setSubtitle(int id) {
		// An id of 0 means no subtitle, so an empty string is set instead of looking up a
		// resource.
		String subTitle = (id != 0) ? getString(id) : "";
		getSupportActionBar().setSubtitle(subTitle);
	}

	protected void ShowNoConnection() {
		ResoreActionBar(); // вернуть экшнбар

		updateTitle( DRAWER_MENU_CMD.TRANSLATOR );

		FragmentManager fm = getSupportFragmentManager();
		if( fm == null ) return;

		int fragmentFrame = getContentFrameId();

		FragmentTransaction ft = fm.beginTransaction();
		NoConnectionFragment malf = new NoConnectionFragment();
		// add, not replace, is used, so existing fragments in the frame stay, and a second call
		// adds another fragment with the same tag.
		ft.add(fragmentFrame, malf, NoConnectionFragment.class.getSimpleName());
		ft.show(malf);
		ft.commit();
	}

	@Override
	public int getMaxHisoryItems() { return 1000; }

	// показ диалога роуминга
	@Override
	protected void onShowRoamingDialog() {
		// Checks run in order. A saved minimize-traffic preference turns economy on without a
		// dialog. If the dialog was already shown in this process, economy is turned off.
		// Otherwise the dialog is shown, but only while the activity is visible.
		if( PMTProjActivityBase.getPrefMinimizeTraffic() ) {
			setEconomyTraffic(true);
			return;
		}

		if( Dialogs.isShowRoamingDlg ) {
			setEconomyTraffic(false);
			return;
		}

		// Returning here leaves isShowRoamingDlg false, so a later call while the activity is
		// visible can still show the dialog.
		if( !isActivityVisible() ) return;
		// The flag is static and set before showing, so any later call in the process takes the
		// branch above instead of opening a second dialog.
		Dialogs.isShowRoamingDlg = true;

		AlertDialog.Builder alertbox = new AlertDialog.Builder( this );

		alertbox.setMessage( R.string.roaming_alert2 );
		alertbox.setTitle( getApplicationInfo().labelRes );
		alertbox.setIcon( getApplicationInfo().icon );
		// The dialog cannot be cancelled, so the user must answer yes or no and economy mode is
		// always set either way.
		alertbox.setCancelable(false);

		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.cancel();

				setEconomyTraffic(true);
				// In this class the hook is empty, so Yes only turns economy mode on.
				onClickYesRoamingDialog();
			}
		});

		alertbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.cancel();

				setEconomyTraffic(false);
			}
		});

		alertbox.show();
	}

	@Override
	protected void startTutorial() {
		// The tutorial is started for a result with TUTORIAL_CHECK_PERMISSION as the request code,
		// and only when isNeedTutorial allows it.
		if( TutorialActivity.isNeedTutorial(this))
			startActivityForResult(new Intent(TRRUActivity.this, TutorialActivityONE.class), TutorialActivity.TUTORIAL_CHECK_PERMISSION);
	}

    /**
     * A null context is ignored. The stop broadcast is sent only while a phrase-book install is in
     * progress.
     */
    public static void stopUpdatePhraseBook(Context context) {
        if( context == null ) return;

        if( PhraseBookHelper.hasInstallingPhraseBook() ) {
            context.sendBroadcast( new Intent(PhraseBookInstallerService.ACTION_STOP));
        }
    }

    // проверка расположения файлов
	@Override
	public boolean checkDataLocation(final DialogInterface.OnClickListener confirmListener) {
		// Returns false and shows a blocking dialog when data is set to external storage but no
		// external card is present; otherwise it returns true.
		if( DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal &&
				!DataLocationManager.isExternalSDCardExist(this) ) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.external_storage_unavailable);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.retry, null);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			final AlertDialog dlg = builder.create();
			// The positive button only exists after show, and giving it its own view listener
			// keeps the dialog from closing by itself on Retry.
			dlg.setOnShowListener( new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInter) {
					Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// перезапуск приложения
							Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							startActivity(mStartActivity);
						}
					});

				}
			});
			dlg.show();

			return false;
		} return true;
	}



	@Override
	public boolean checkDataLocation() {
		// Same condition as the dialog variant, but it only returns the result and shows nothing.
		if( DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal &&
				!DataLocationManager.isExternalSDCardExist(this) ) {
			return false;
		} return true;
	}


	// проверка соединения
	@Override
	public boolean checkNetworkConnection(final DialogInterface.OnClickListener confirmListener) {
		// The dialog appears only when there is no network and isNeedInitDlg reports that the
		// connector's cache file is missing.
		if( !PMTNetUtils.isNetworkConnected(TRRUActivity.this) && isNeedInitDlg() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.check_connection_msg);
			builder.setTitle(R.string.check_connection_title);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.retry, null);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			final AlertDialog dlg = builder.create();
			dlg.setOnShowListener( new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInter) {
					Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// While still offline, Retry does nothing and the dialog stays open.
							// Once connected, it closes and calls confirmListener with 0 as the
							// button value.
							if( PMTNetUtils.isNetworkConnected(TRRUActivity.this) ) {
								dlg.dismiss();
								if( confirmListener != null )
									confirmListener.onClick(dlg, 0);
							}
						}
					});

				}
			});
			dlg.show();

			return false;
		} return true;
	}

	@Override
	public boolean isNeedInitDlg() {
		try {
			// Opening and closing the file at once only tests that it exists. If it is found, the
			// method returns false; if it is missing, FileNotFoundException returns true; any
			// other IOException falls through to false.
			openFileInput( TranslateRuConnector.getCacheFileName( this ) ).close();
			return false;
		} catch( FileNotFoundException ae ) {
			return true;
		} catch( IOException ae ) { }

		return false;
	}

    @Override
    protected boolean checkPhraseBook() {
        // проверка установлен ли разговорник
        if( !PhraseBookHelper.hasInstalledPhraseBook(this) ) {
            // показываем каталог контента
            ContentActivity.start(this, getTransSourceLID().Id(), getTransTargetLID().Id());

            return false;
        }

        return true;
    }

	/**
	 * Called after Yes in the roaming dialog, once economy mode is on.
	 */
	public void onClickYesRoamingDialog() {
	}

	/**
	 * The preferences screen and the offline screen both use START_PREFERENCE_REQUEST_CODE.
	 */
	@Override protected void onStartPreferences() { startActivityForResult(new Intent(TRRUActivity.this, PMTPreferencesONE.class), START_PREFERENCE_REQUEST_CODE); }

	@Override protected void onStartOfflineDlg() { startActivityForResult(new Intent(TRRUActivity.this, PMTOfflinePreferencesONE.class), START_PREFERENCE_REQUEST_CODE); }

	/**
	 * The broadcast is sent first, then any phrase-book install in progress is stopped.
	 */
	@Override protected void onMinimizeTraffic() {
		sendBroadcast( new Intent( MINIMIZE_TRAFFIC_ACTION) );
		stopUpdatePhraseBook(this);
	}

    @Override
    public void installOcrDataActivity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ocr_install_data_msg);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.cancel, null);
        // OK is placed on the negative button and Cancel on the neutral button. Only OK opens
        // OcrDataActivity.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // в виде активити
                Intent intent = new Intent(TRRUActivity.this, OcrDataActivity.class);
                startActivity(intent);
            }
        });

        builder.show();
    }
}
