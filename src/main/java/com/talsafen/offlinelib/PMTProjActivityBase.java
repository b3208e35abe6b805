/*
 * Drives a drawer-menu activity that swaps translator, dialog, phrasebook, history and help
 * fragments in one content frame and routes other menu commands to activities, dialogs and
 * subclass hooks. Menu clicks, launch intents, onNewIntent and push-action broadcasts all end in
 * onDrawerMenuItemClick, which maps a menu index, or the remembered out-of-menu command, to
 * startFragment or another handler. Connectivity broadcasts feed changeNetwork, which calls the
 * connect and disconnect hooks on state changes and refreshes offline mode. Permission requests
 * come back through onRequestPermissionsResult and, after a detour through app settings, through
 * onActivityResult, which also receives voice, OCR and settings results. onCreate must build the
 * command array before any index lookup, and subclasses supply the menu, connector and several
 * hooks.
 */
package com.talsafen.offlinelib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.drawermenu.MySimpleAdapter;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.account.AccountActivity;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorFragment;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.LineBreaker;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.tts.DefaultTTS;
import com.talsafen.tts.PromtTTS;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the menu commands, title updates, tutorial start and other abstract members;
 * most protected hooks here are defaults that return fixed values or do nothing.
 */
public abstract class PMTProjActivityBase extends DrawerMenuActivity {

    /**
     * Launch action checked in Init, which opens the phrasebook page after the current item has
     * been opened.
     */
    protected static final String ACTION_VIEW_PHRASEBOOK="com.talsafen.pmtappfree.action.VIEW_PHRASEBOOK";

    /**
     * Launch action checked in Init, which opens the dialog page and hides the ad.
     */
    protected static final String ACTION_VIEW_DIALOG="com.talsafen.pmtappfree.action.VIEW_DIALOG";

    /**
     * Request codes for permission handling: the MY_PERMISSIONS_* codes come back in
     * onRequestPermissionsResult, while the *_PERMISSION_REQUEST_CODE values are used when the
     * user is sent to app settings and come back in onActivityResult.
     */
    static public final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10001;
    protected static final int MY_PERMISSIONS_CAMERA = 10002;
    protected static final int MY_PERMISSIONS_READ_SMS = 10003;
    protected static final int CAMERA_PERMISSION_REQUEST_CODE = 10005;
    protected static final int SMS_PERMISSION_REQUEST_CODE = 10006;
    static public final int WES_PERMISSION_REQUEST_CODE = 10007;
    static public final int MIC_PERMISSION_REQUEST_CODE = 10008;
    static public final int MY_PERMISSIONS_MIC_0 = 10010;
    static public final int MY_PERMISSIONS_MIC_1 = 10011;

    /**
     * Created once and afterwards only hidden, never removed, when another page opens, so its
     * state survives page switches; set to null in onDestroy.
     */
    protected TranslatorFragment translatorFragment=null;
    /**
     * The other page fragments are created lazily and removed whenever a different page opens; the
     * same instance is added again on the next visit.
     */
    private HelpFragment helpFragment=null;
    private PagedHistoryFragment historyFragment=null;
    private PBFragment phrasebookFragment=null;
    private DialogTranslatorFragment dialogFragment=null;

    /**
     * Static copy of the traffic-saving preference, reloaded from shared preferences in each
     * onResume.
     */
    private static boolean prefMinimizeTraffic=false;
    /**
     * Static result of the last isMinimizeTrafficMode check or setEconomyTraffic call, shared by
     * every instance.
     */
    private static boolean minimizeTrafficMode=false;

    /**
     * Commands built by createMenuItems in onCreate; a command's position in this array is the
     * drawer item index used by onDrawerMenuItemClick.
     */
    private DRAWER_MENU_CMD[] mCmdArrItems=null;

    /**
     * Request codes for startActivityForResult, handled in onActivityResult.
     */
    protected static final int VOICE_RECOGNITION_REQUEST_CODE = 0x0100;
    protected static final int START_PREFERENCE_REQUEST_CODE = 0x0103;
    protected static final int START_FULLSCREEN_REQUEST_CODE = 0x0121;

    /**
     * True until the first connectivity broadcast, which changeNetwork always treats as a connect.
     */
    private boolean isFirstConnection = true;
    /**
     * Last known connectivity, seeded in onCreate and compared in changeNetwork to detect
     * transitions.
     */
    private boolean hasConnection = false;
    private boolean needUpdate=true;
    /**
     * Request code under which the camera activity's OCR result returns.
     */
    private int ACTIVITY_OCR_RESULT=37937;

    /**
     * Set in onPause and cleared in onResume; a screen push action that arrives while paused is
     * stored in cmdOnActivate instead of being run.
     */
    boolean isPaused = false;
    /**
     * Pending command to open on the next onResume; SPACE means nothing is pending.
     */
    DRAWER_MENU_CMD cmdOnActivate = DRAWER_MENU_CMD.SPACE;
    /** The command asked for by name when the menu has no item for it (index -1). */
    private DRAWER_MENU_CMD cmdOutOfMenu;

    /**
     * Capability defaults subclasses may override; this base allows photo input and OCR for every
     * language.
     */
    public boolean isPhotoSupported(){
        return true;
    };

    public boolean isLongDirName(){
        return false;
    };

    public boolean isOcrLangSupported(Slid langId){
        return true;
    };

    public boolean isLocalHelp(){
        return false;
    }

    public final static int WHERE_CLICK_BANNER=0;
    public final static int WHERE_AD_OFF=1;
    /**
     * Opens a store page chosen by where: WHERE_AD_OFF and WHERE_CLICK_BANNER each pick a URL
     * resource, and any other value leaves the URL empty. Any exception is swallowed, and the
     * tracker event is sent only when startOutActivity returns without throwing.
     */
    public static void buySaleApp( final Context context ,int where ){
        try{
            String url="";
            switch( where ){
                case WHERE_AD_OFF:
                    url=context.getString( R.string.url_gp_ad_off);
                    break;
                case WHERE_CLICK_BANNER:
                    url=context.getString( R.string.url_gp_promt_offline);

                    break;
                default:
                    break;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PMTUtils.startOutActivity( context, i);
            Tracker.eventPrefBuyFullVer();
        }catch ( Exception e){
        }
    }

    /**
     * The language is ignored; the answer is the shared flag below.
     */
    public static boolean isEnableRecognize(Slid langId){
        return isEnableRecognize();
    }
    /**
     * Created lazily by setEnableRecognize and reset to null in onDestroy; while it is null,
     * isEnableRecognize reports false.
     */
    private static AtomicBoolean enableRecognize;
    public static boolean isEnableRecognize(){
        return enableRecognize==null ? false : enableRecognize.get();
    }
    public static void setEnableRecognize(boolean value){
        if(enableRecognize==null) enableRecognize=new AtomicBoolean();
        enableRecognize.set(value);
    }
    /**
     * Recomputes the shared flag: true only when the traffic-saving preference is on and
     * PMTNetUtils reports roaming. If the check throws, the previous value is returned unchanged.
     */
    public static boolean isMinimizeTrafficMode(Context ctx) {
        try{
            minimizeTrafficMode=getPrefMinimizeTraffic()?PMTNetUtils.isRoaming(ctx):false;
        }catch ( Exception e){
        }
        return minimizeTrafficMode ;
    }
    /**
     * Stores the flag, runs onMinimizeTraffic only when it is true, and calls onNetworkDisconnect
     * in both cases; onNetworkConnect calls this with false when not roaming.
     */
    protected void setEconomyTraffic(boolean useEconomyTraffic){
        minimizeTrafficMode=useEconomyTraffic;
        if(useEconomyTraffic)
            onMinimizeTraffic();
        onNetworkDisconnect();
    }
    private static void setPrefMinimizeTraffic(boolean prefMinimizeTraffic) {
        PMTProjActivityBase.prefMinimizeTraffic = prefMinimizeTraffic;
    }
    public static boolean getPrefMinimizeTraffic() {
        return prefMinimizeTraffic;
    }

    /**
     * Empty defaults for subclasses to override.
     */
    public String getDefaultTopic(){
        return "";
    };

    public void onTranslate(){
    };
    public void onInitUI(){

    }
    protected boolean isNeedRateDialog(){
        return true;
    };

    public boolean isNeedPromtCloud(){
        return true;
    };

    public abstract IPromtConnector createConnector() throws PromtServiceException;

    /**
     * By default feedback opens the help page through startFragment; subclasses can send it
     * elsewhere.
     */
    protected void startFeedback( DRAWER_MENU_CMD cmd, Intent intent) {
        startFragment(cmd, intent);
    }

    protected abstract boolean checkPhraseBook();

    protected HelpFragment createHelpFragment(){
        return new HelpFragment();
    }
    /**
     * Null fragments are skipped. The removal only takes effect when the caller commits ft, and
     * the visible hint is cleared first.
     */
    private void removeFragment(FragmentManager fm,FragmentTransaction ft,Fragment fragment){
        if(fragment==null) return;
        fragment.setUserVisibleHint(false);
        ft.remove(fragment);
    }
    public void addHistoryMenu( Menu menu , MenuInflater inflater){
        inflater.inflate( R.menu.history_menu, menu);
    }
    /**
     * Shows the page for cmd in the content frame. It restores the action bar, updates the title
     * and toolbar colour, then in one transaction hides the translator or removes the other pages
     * and adds the target. Example: HISTORY while the translator shows hides the translator,
     * removes help, phrasebook and dialog, and adds the existing or a new history fragment.
     * Commands without a case here change only the bar, colours and ads.
     */
    @SuppressLint("NewApi")
    private void startFragment(DRAWER_MENU_CMD cmd, Intent intent) {
        ResoreActionBar();
        FragmentManager fm=getSupportFragmentManager();
        // Without a fragment manager nothing changes, not even the title.
        if( fm==null ) return;

        updateTitle(cmd);

        int containerViewID=getContentFrameId();

        // cmd.tb_color is a colour resource id used for both the action bar and the active drawer
        // item.
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable( getResources().getColor(cmd.tb_color) ) );
        setActiveItemColor( cmd.tb_color );
        Toolbar toolbar=(Toolbar)findViewById( R.id.toolbarMain );
        if( toolbar!=null ) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.tb_title_color));
            // Resets any vertical offset so the toolbar is fully shown on the new page.
            ViewCompat.setTranslationY( toolbar, 0.0f);
        }
        FragmentTransaction ft= fm.beginTransaction();

        BaseFragment fragToShow =null;

        switch (cmd) {
            case FEEDBACK:
            case HELP_FEEDBACK:
                // Each non-translator page records a back-stack entry; the TRANSLATOR case pops it
                // to bring the hidden translator back.
                ft.addToBackStack(( String) null );

                if( translatorFragment != null ) {
                    translatorFragment.setUserVisibleHint( false );
                    ft.hide(translatorFragment);
                }

                removeFragment( fm, ft, phrasebookFragment);
                removeFragment( fm, ft, dialogFragment);
                removeFragment( fm, ft, historyFragment);

                if( helpFragment==null ){
                    helpFragment = createHelpFragment();
                }
                // The tag is the command name.
                ft.add(containerViewID, helpFragment, cmd.toString() );
                helpFragment.setUserVisibleHint( true );
                fragToShow=helpFragment;
                break;
            case TRANSLATOR:
                // setMenuItem returns at once when PMTUtils.isAPI11plus() is true, so this only
                // has an effect when that check is false.
                setMenuItem( R.id.menu_mic );

                if( translatorFragment!=null ){
                    // An existing translator gets the new intent here, before the pops and
                    // removals.
                    translatorFragment.setMyArguments(intent);
                    translatorFragment.setUserVisibleHint( true );
                }
                removeFragment( fm, ft,historyFragment );
                removeFragment( fm, ft,helpFragment );
                removeFragment( fm, ft,phrasebookFragment);
                removeFragment( fm, ft,dialogFragment);

                // Pops the last back-stack entry immediately, reversing the transaction that hid
                // the translator and added the page that was open.
                if(fm.getBackStackEntryCount()>0) fm.popBackStackImmediate();
                // The first visit creates and adds the translator; later visits reuse it, since
                // other pages only hid it.
                if( translatorFragment==null ){
                    translatorFragment = TranslatorFragment.newInstance( this );
                    translatorFragment.setMyArguments(intent);
                    translatorFragment.setUserVisibleHint( true );
                    ft.add(containerViewID,translatorFragment, cmd.toString() );
                }

                fragToShow=translatorFragment;
                break;
            case DIALOG:
                ft.addToBackStack((String) null);

                if( translatorFragment != null ) {
                    translatorFragment.setUserVisibleHint( false );
                    ft.hide( translatorFragment);
                }
                removeFragment( fm, ft, historyFragment);
                removeFragment( fm, ft, helpFragment);
                removeFragment( fm, ft, phrasebookFragment);

                if( dialogFragment == null ){
                    // createDialogTranslator is an overridable factory.
                    dialogFragment = createDialogTranslator();
                }
                ft.add(containerViewID, dialogFragment, cmd.toString() );
                dialogFragment.setUserVisibleHint( true );
                fragToShow=dialogFragment;
                break;
            case PHRASEBOOK:
                ft.addToBackStack((String) null);

                if( translatorFragment != null ){
                    ft.hide( translatorFragment );
                    translatorFragment.setUserVisibleHint( false );
                }
                removeFragment( fm, ft, historyFragment);
                removeFragment( fm, ft, helpFragment);
                removeFragment( fm, ft, dialogFragment);

                if (phrasebookFragment == null) {
                    phrasebookFragment = PBFragment.newInstance( this );
                }

                ft.add(containerViewID, phrasebookFragment, cmd.toString() );
                phrasebookFragment.setUserVisibleHint( true );
                fragToShow=phrasebookFragment;
                break;
            case HISTORY:
                ft.addToBackStack((String) null);
                if( translatorFragment != null ){
                    ft.hide( translatorFragment);
                    translatorFragment.setUserVisibleHint( false );
                }
                removeFragment( fm, ft, helpFragment);
                removeFragment( fm, ft, phrasebookFragment);
                removeFragment( fm, ft, dialogFragment);

                if( historyFragment== null ){
                    historyFragment = new PagedHistoryFragment();
                }
                ft.add(containerViewID, historyFragment, cmd.toString() );
                historyFragment.setUserVisibleHint( true );
                fragToShow=historyFragment;
                break;
            default:
                break;
        }
        if( fragToShow!=null ){
            // The translator already received the intent above, so only the other pages get it
            // here.
            if(cmd!= DRAWER_MENU_CMD.TRANSLATOR)fragToShow.setMyArguments(intent);
            ft.show( fragToShow );
        }
        ft.commit();
        // Non-subscribers see ads on every page except the dialog page; subscribers and the dialog
        // page hide them. showAd is posted to the UI thread from a worker thread, so it runs after
        // this method returns.
        if( !PromtPassportUtils.isSubscribed( this ) && cmd != DRAWER_MENU_CMD.DIALOG ){
            Thread t = new Thread( new Runnable() {
                @Override
                public void run() {
                    runOnUiThread( new Runnable() {
                        public void run() {
                            showAd();
                        }
                    });
                }
            } );

            t.start();
        } else
            hideAd();
    }
    protected DialogTranslatorFragment createDialogTranslator(){
        return DialogTranslatorFragment.newInstance( this );
    }
    /**
     * Maps the active command to an analytics screen; a command without a case here, such as
     * settings, is reported as Translator.
     */
    protected Tracker.Screen getActiveScreenId(){
        DRAWER_MENU_CMD cmdId=getActiveCommandId();
        switch ( cmdId ) {
            case TRANSLATOR:
                return  Tracker.Screen.Translator;
            case DIALOG:
                return Tracker.Screen.Dialog;
            case PHRASEBOOK:
                return Tracker.Screen.Phrasebook;
            case HISTORY:
                return Tracker.Screen.History;
        }
        return Tracker.Screen.Translator;
    }

    protected abstract DRAWER_MENU_CMD getActiveCommandId();

    protected abstract void startTutorial();

    protected abstract void updateTitle( DRAWER_MENU_CMD drmc );

    /**
     * Builds the drawer, starts the tracker and opens the current item, then may open a second
     * page from the launch intent: the phrasebook or dialog action, or an "action" extra whose
     * type is "screen" and whose value names a command. A value matching no command, for which
     * findCommand gives SPACE, is ignored. Any exception is printed and skips the remaining steps.
     */
    protected void Init(final Bundle af){
        try
        {
            initDrawerMenu(af);
            initTracker();
            onDrawerMenuItemClick(getCurrentItem(), getIntent());
            if ( getIntent()!= null && getIntent().getAction()!=null
                    && getIntent().getAction().equalsIgnoreCase( ACTION_VIEW_PHRASEBOOK )) {
                onDrawerMenuItemClick( DRAWER_MENU_CMD.PHRASEBOOK , getIntent() );
                PMTUtils.isTablet(this);
            } else if ( getIntent()!= null && getIntent().getAction()!=null
                    && getIntent().getAction().equalsIgnoreCase( ACTION_VIEW_DIALOG )) {
                onDrawerMenuItemClick( DRAWER_MENU_CMD.DIALOG , getIntent() );
                PMTUtils.isTablet(this);
                // The dialog page also hides the ad, as startFragment does for DIALOG.
                hideAd();
            } else if( getIntent() .getExtras() != null && getIntent() .getExtras().get( "action" ) != null ) {
                String act=getIntent() .getExtras().getString( "action" );
                String actionType=PromtPush.getActionId(act);
                String actionValue=PromtPush.getActionUrl(act);
                if( actionType.compareTo("screen")==0 ){
                    DRAWER_MENU_CMD drmItem= DRAWER_MENU_CMD.findCommand(actionValue);
                    if( drmItem!= DRAWER_MENU_CMD.SPACE ){
                        // On a tablet, these four commands first open the current item again and
                        // then the requested one.
                        if( PMTUtils.isTablet( this ) &&(
                                drmItem== DRAWER_MENU_CMD.ABOUT
                                        || drmItem==DRAWER_MENU_CMD.SETTINGS
                                        || drmItem==DRAWER_MENU_CMD.PURCHASE
                                        || drmItem==DRAWER_MENU_CMD.FEEDBACK) ){
                            onDrawerMenuItemClick( getCurrentItem() , getIntent() );
                        }
                        onDrawerMenuItemClick( drmItem , getIntent() );
                        PMTUtils.isTablet(this);
                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    };
    protected void initTracker(){
        Tracker.init( 4 , this );
    };


    /**
     * Builds the drawer rows: SMS appears only while PMTNetUtils reports a mobile connection and
     * PREMIUM only for non-subscribers. Title id 0 gives an empty title, 1 gives "-", and any
     * other value is read as a string resource. Each row keeps its index in mCmdArrItems, so
     * hidden items leave gaps instead of shifting later indices.
     */
    @Override
    protected ArrayList<HashMap<String, Object>> getArrayList() {
        ArrayList<HashMap<String, Object>> items=new ArrayList
                <HashMap<String, Object>>();
        boolean isPremium= PromtPassportUtils.isSubscribed(this);
        for (DRAWER_MENU_CMD item : this.getCmdItems() ){
              // SMS only with a mobile connection, premium only for non-subscribers
              if( (item != DRAWER_MENU_CMD.SMS || PMTNetUtils.isConnectedToMobile(this))
                      && (item != DRAWER_MENU_CMD.PREMIUM || !isPremium) ){
                String citem0 = "";
                if( (item .getResTitleId()!= 0) && (item .getResTitleId() != 1) ){
                    citem0 = getString(item .getResTitleId());
                }else if(item .getResTitleId() == 1){
                    citem0 = "-";
                }

                MySimpleAdapter.addArrayItem(items , item .getResIconId(), citem0,
                        getCmdIndex(item) , item .isSelected(), item .getBgColor(), item .getTextColor());
            }
        }
        return items;
    }

    /**
     * Linear search for the first position of drmid in the command array, or -1 when absent;
     * mCmdArrItems must already be set by onCreate. Example: with TRANSLATOR, DIALOG, HISTORY, the
     * command HISTORY gives 2 and SETTINGS gives -1.
     */
    protected int getCmdIndex( DRAWER_MENU_CMD drmid ) {
        int index=-1;
        for( int i=0; i < mCmdArrItems.length; i++ ){
            if( mCmdArrItems[ i ]==drmid ){
                return i;
            }
        }
        return index;
    }

    abstract protected DRAWER_MENU_CMD[] createMenuItems();
    protected DRAWER_MENU_CMD[] getCmdItems(){
        return( mCmdArrItems );
    }
    /**
     * executed if drawer menu item was click, do something
     *      correspond clicked item
     * @param position is integer id item in drawer menu
     * @param intent  is Intent which contain all parameters
     * @see DRAWER_MENU_CMD
     */
    @Override
    public void onDrawerMenuItemClick(int position, Intent intent) {
        // Exceptions, including a position past the array end, are printed and the base drawer
        // handling still runs.
        try {
            ShowBackButton( false );
            // A negative position stands for a command missing from the menu, which the command
            // overload stores in cmdOutOfMenu before calling here.
            DRAWER_MENU_CMD drmType = position < 0 ? cmdOutOfMenu : getCmdItems()[position];
            // Read before the switch so showAbout gets the screen that was active before this
            // click.
            Tracker.Screen sId =getActiveScreenId();
            switch (drmType) {
                case PHRASEBOOK:
                    // An unavailable phrasebook returns before super.onDrawerMenuItemClick, so the
                    // drawer selection stays as it was; otherwise control falls through to the
                    // page cases.
                    if ( !checkPhraseBook() )  return;
                case TRANSLATOR:
                case DIALOG:
                case HISTORY:
                    startFragment(drmType,intent);
                    // Opening the phrasebook releases the held drawer; leaving it holds the drawer
                    // again only in landscape. getCurrentItem is checked before super runs at the
                    // end of this method.
                    if (drmType == DRAWER_MENU_CMD.PHRASEBOOK) {
                        setHoldDrawerMenu( false );
                    }else if (getCurrentItem() == getCmdIndex(DRAWER_MENU_CMD.PHRASEBOOK) ) {
                        setHoldDrawerMenu( PMTUtils.isPortrait(this) ? false:true );
                    }
                    break;
                case FEEDBACK:
                case HELP_FEEDBACK:
                    Tracker.eventShowScreen( this, Tracker.Screen.Feedback.name() );
                    startFeedback(drmType,intent);
                    break;
                case SMS:
                    // If READ_SMS is not yet granted it is requested, and runSmsActivity runs
                    // later from onRequestPermissionsResult.
                    if( !checkDynamicPermission(Manifest.permission.READ_SMS,MY_PERMISSIONS_READ_SMS) )break;
                    runSmsActivity();
                    break;
                case PURCHASE:
                    // While DataLocationManager.isInProcess() is true the click is dropped and
                    // super is skipped.
                    if( DataLocationManager.isInProcess() )return;
                    Tracker.eventShowScreen( this, Tracker.Screen.Offline.name() );
                    PMTApplication.closeOfflineDictionary();
                    ContentActivity.start(this);
                    break;
                case SETTINGS:
                    Tracker.eventShowScreen( this, Tracker.Screen.Settings.name() );
                    onStartPreferences();
                    break;
                case OFFLINE:
                    Tracker.eventShowScreen( this, Tracker.Screen.Offline.name() );
                    onStartOfflineDlg();
                    break;
                case ABOUT:
                    showAbout(sId.name());
                    break;
                case PREMIUM:
                    showAccountActivity( false );
                    break;
                default:
            }
        } catch (Exception ignore){
            System.out.print(ignore);
        }
        // Runs for every command that did not return early, after its page or handler has started.
        super.onDrawerMenuItemClick(position, intent);
    }
    /**
     * Resolves a command to its menu index, falling back between FEEDBACK and HELP_FEEDBACK, and
     * from PURCHASE to OFFLINE, when the command is not in the menu. Example: FEEDBACK absent but
     * HELP_FEEDBACK at 4 dispatches position 4, which runs the HELP_FEEDBACK case. The command is
     * stored so a remaining -1 still dispatches it.
     */
    public void onDrawerMenuItemClick(DRAWER_MENU_CMD cmd, Intent intent) {
        int cmdIndex=getCmdIndex( cmd );
        // fall back to the related item when the requested one is not in the menu
        if( -1==cmdIndex && cmd==DRAWER_MENU_CMD.FEEDBACK ){
            cmdIndex=getCmdIndex( DRAWER_MENU_CMD.HELP_FEEDBACK );
        }else if( -1==cmdIndex && cmd==DRAWER_MENU_CMD.HELP_FEEDBACK ){
            cmdIndex=getCmdIndex( DRAWER_MENU_CMD.FEEDBACK );
        }else if( -1==cmdIndex && cmd==DRAWER_MENU_CMD.PURCHASE ){
            cmdIndex=getCmdIndex( DRAWER_MENU_CMD.OFFLINE );
        }
        cmdOutOfMenu=cmd;
        onDrawerMenuItemClick( cmdIndex, intent );
    }
    /**
     * Logs the About screen, then on dismiss logs screenName again so analytics return to the
     * caller's screen.
     */
    public void showAbout(final String screenName){
        Tracker.eventShowScreen( this, Tracker.Screen.About.name() );
        MainActivity.showAbout( this, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog ) {
                Tracker.eventShowScreen( PMTProjActivityBase.this, screenName );
            }
        });
    }

    /**
     * closeAfterLogin travels as the CLOSE_AFTER_LOGIN extra; the result comes back under
     * UPDATE_LOGIN_REQ, which onActivityResult passes to super.
     */
    @Override
    protected void showAccountActivity( boolean closeAfterLogin ){
        try {
            getPackageManager().getInstallerPackageName( getPackageName() );
            Intent intent = new Intent( getApplicationContext(), AccountActivity.class );
            intent.putExtra( "CLOSE_AFTER_LOGIN", closeAfterLogin );
            startActivityForResult( intent, UPDATE_LOGIN_REQ );
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Configures the single custom action-bar image: 0 hides it, menu_mic shows a microphone whose
     * click goes to the translator, and menu_clear shows a clear icon. It returns early when
     * PMTUtils.isAPI11plus() is true or the image is missing.
     */
    public void setMenuItem( int menuId ){
        if( PMTUtils.isAPI11plus() ) return;
        ImageView item=getActionBarItem0();
        if( item==null ) return;
        item.setVisibility( menuId==0 ? View.GONE : View.VISIBLE );
        if( menuId==R.id.menu_mic ){
            item.setImageResource( R.drawable.ic_mic );
            item.setContentDescription( getString( R.string.speak_title ) );
            item.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    translatorFragment.onInputVoice( view );
                }
            });
        }else if( menuId==R.id.menu_clear ){
            item.setImageResource( R.drawable.ic_clear );
            item.setContentDescription( getString( R.string.clear ) );
            item.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                }
            });
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so push message dialogs only appear
     * while the activity is in the foreground.
     */
    private void registerPushReceiver() {
        registerReceiver( broadcastPushReceiver, new IntentFilter( PromtParseReceiver.BROADCAST_PUSH_MSG ) );
    }
    private void unregisterPushReceiver() {
        unregisterReceiver( broadcastPushReceiver );
    }
    /**
     * Nothing is inflated here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Requires translatorFragment to be set; a service failure is only printed.
     */
    protected void InitTranslatorPage(){
        try {
            this.translatorFragment.onInitApp();
        }catch(PromtServiceException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the permission is already granted or the device is below Android M, where
     * permissions are granted at install. Otherwise it requests the permission with
     * permissionRequestCode and returns false, and the caller's action must resume from
     * onRequestPermissionsResult.
     */
    protected boolean checkDynamicPermission(String permission,int permissionRequestCode){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Requests write-storage access if it is missing; a denial is handled in
     * onRequestPermissionsResult and can close the activity.
     */
    protected void checkDynamicPermissions(){
        androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }

    }

    /**
     * Ignores every action except CONNECTIVITY_ACTION; registered in onCreate and unregistered in
     * onDestroy.
     */
    protected BroadcastReceiver mNetworkStateIntentReceiver= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;

            changeNetwork();

        }
    };
    /**
     * The first broadcast always counts as a connect and leaves hasConnection as onCreate seeded
     * it; later ones call a hook only on a change. Example: hasConnection false and now connected
     * calls onNetworkConnect and stores true, while a repeat broadcast with the same state calls
     * neither. Offline mode is refreshed each time.
     */
    protected void changeNetwork() {
        if( isFirstConnection ){
            onNetworkConnect();
            isFirstConnection = false;
        }else{
            boolean bConn = PMTNetUtils.isNetworkConnected(this);
            if( (bConn ) && (!hasConnection) ){
                onNetworkConnect();
            }else if( (!bConn ) && (hasConnection) ){
                onNetworkDisconnect();
            }
            hasConnection = bConn;
        }
        updateOfflineMode();
    }

    /**
     * Subclass hooks, empty here.
     */
    protected void onNetworkDisconnect(){

    };

    protected void onMinimizeTraffic(){

    }

    /**
     * Roaming shows the roaming dialog hook; otherwise traffic saving is turned off, which also
     * calls onNetworkDisconnect through setEconomyTraffic.
     */
    protected void onNetworkConnect()
    {
        if( PMTNetUtils.isRoaming(this) ){
            onShowRoamingDialog();
        }else{
                setEconomyTraffic(false);
        }
    }

    protected void onShowRoamingDialog() {
    }

    protected boolean isNeedInitDlg(){
        return false;
    }
    public void alertEconomyTrafficDialogTwo(final Context context , final int msgId , final Runnable initRunnable ){
    }


    /**
     * The default always reports a connection and ignores the listener.
     */
    public boolean checkNetworkConnection( DialogInterface.OnClickListener listener ){
        return( true );
    }


    /**
     * Captures the current screen before logging the SMS screen, so cancelling the SMS dialog logs
     * the previous screen again; the click listener switches to the translator page.
     */
    protected void runSmsActivity() {
        final Tracker.Screen screenId = getActiveScreenId();
        Tracker.eventShowScreen( this, Tracker.Screen.TranslateSms.name());
        PMTActivityHelper.smsClickHandler(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Tracker.eventShowScreen( PMTProjActivityBase.this, screenId.name());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onDrawerMenuItemClick(getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR), null);
            }
        }, translatorFragment);
    }

    protected void runCameraActivity() {
        // Unset preferences default to -1 for the source and 0 for the target language.
        SharedPreferences prefs = getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME",Context.MODE_PRIVATE);
        int eInLang = prefs.getInt( "PREF_IN_LANG", -1);
        int eOutLang = prefs.getInt("PREF_OUT_LANG", 0);

        // The result returns to onActivityResult under ACTIVITY_OCR_RESULT; if the class cannot be
        // loaded the exception is swallowed and nothing starts.
        try{
            // the OCR module is looked up at runtime
            Intent myIntent = new Intent(this,Class.forName("com.talsafen.ocr.CameraActivity"));
            myIntent.putExtra("PREF_IN_LANG", eInLang );
            myIntent.putExtra("PREF_OUT_LANG", eOutLang);
            this.startActivityForResult(myIntent,ACTIVITY_OCR_RESULT);
        } catch (Exception ex) {
        }
    }

    /**
     * Checks in order that the saved source language is not Auto, that OCR data for its prefix is
     * installed, and that camera permission is granted. The first failing step shows an error,
     * starts the data installer, or requests the permission, whose grant later runs
     * runCameraActivity from onRequestPermissionsResult.
     */
    public void showPhotoActivity() {
        try {
            SharedPreferences prefs = getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE );
            int eInLang = prefs.getInt( "PREF_IN_LANG", -1 );
            prefs.getInt( "PREF_OUT_LANG", 0 );
            if( Slid.FromId( eInLang ) == Slid.Auto ){
                // OCR needs an explicit source language
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder( this );
                builder.setMessage( R.string.ocr_auto_lang_err );
                builder.setCancelable( true );
                builder.setNegativeButton( R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return;
            }
            if( !OcrContentManager.isInstalledOcrData( this, Slid.FromId( eInLang ).OCRPrefix() ) ){
                installOcrDataActivity();
            }else if( checkDynamicPermission( Manifest.permission.CAMERA, MY_PERMISSIONS_CAMERA ) ){
                runCameraActivity();
            }
        } catch ( Exception e ){
            Log.e( getClass().getSimpleName(), e.toString() );
        }
    }

    public PromtTTS getTTs( TextToSpeech.OnInitListener listener ){
        return new DefaultTTS( this, listener );
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public File getDatabasePath(String path) {
        return super.getDatabasePath(path);
    }

    /**
     * Defaults report the data location as usable and do not use the listener.
     */
    public boolean checkDataLocation(DialogInterface.OnClickListener listener){ return true;};
    public boolean checkDataLocation(){return true;};

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        if( requestCode==VOICE_RECOGNITION_REQUEST_CODE && resultCode==RESULT_OK){
            ArrayList<String> speech = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only a non-empty list is passed on, and any failure in the translator is ignored.
            if (speech!= null && speech .size() > 0) {
                try{
                    translatorFragment.showSpeechResultDlg(speech);
                }catch(Exception e){

                }
            }
            return;
        }else if(requestCode== START_PREFERENCE_REQUEST_CODE ||
                requestCode == PMTUtils.SHARE_TEXT_REQUEST_CODE ||
                requestCode == ContentActivity.PURCHASE_REQUEST_CODE ||
                requestCode == START_FULLSCREEN_REQUEST_CODE ) {
            Tracker.eventShowScreen( this, getActiveScreenId().name() );

            if( requestCode== START_FULLSCREEN_REQUEST_CODE && translatorFragment !=null ){
                // Returning from fullscreen with a translator present turns off the translator's
                // static clipboard-copy flag.
                TranslatorFragment.enableClipboardCopy=false;
            }
            // Only a purchase result restarts the connector; a failure there is ignored.
            if( requestCode == ContentActivity.PURCHASE_REQUEST_CODE ) try {
                ((PMTApplication) getApplication()).getConnector(this).restart();
            } catch (Exception ignore) {
            }
            updateLoginPane();
            updateOfflineMode();
        }
        else if(ACTIVITY_OCR_RESULT==requestCode){
            if( (data != null) && (data.getExtras() != null) ) {
                String text="";

                if ( resultCode == Activity.RESULT_OK) {
                    try {
                        // The extra key is read by reflection from the camera class's static
                        // OCR_TEXT_RESULT field, and any failure leaves the text empty. A non-OK
                        // result also keeps it empty, yet the language extras are still applied.
                        Class<?> cls = Class.forName("com.talsafen.ocr.CameraActivity");
                        Field field = cls.getDeclaredField("OCR_TEXT_RESULT");
                        text= (String) data.getExtras().getString((String)field.get(null));
                    }catch(Exception e){
                        text="";
                    }


                }

                // Missing language extras read as 0.
                int int_eInLang = data.getExtras().getInt("PREF_IN_LANG" );
                int int_eOutLang = data.getExtras().getInt("PREF_OUT_LANG" );

                try {
                    text = LineBreaker.Convert(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SourceLogsHandler.setSourceLog(SourceLogs.PHOTO);
                // translateText skips the source text update when the text is empty, so a failed
                // OCR still switches the direction.
                translateText(text, int_eInLang, int_eOutLang);
            }
        }else if( SMS_PERMISSION_REQUEST_CODE==requestCode ){
            // Back from app settings after a permanent denial: the action runs only if the
            // permission is now granted.
            if( androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                runSmsActivity();
            }
        }else if( CAMERA_PERMISSION_REQUEST_CODE==requestCode ){
            if( androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                runCameraActivity();
            }
        } else if( WES_PERMISSION_REQUEST_CODE ==requestCode ){
            // Storage is required; still not granted after the settings detour closes the
            // activity.
            if( androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ) {
                finish();
            }
        } else if( TutorialActivity.TUTORIAL_CHECK_PERMISSION == requestCode){
            // A tutorial that reports failed permission checks also closes the activity.
            if (resultCode == TutorialActivity.TUTORIAL_CHECK_PERMISSION_FAILED){
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract void checkUpdates();
    protected abstract boolean isDeveloperVersion();

    @Override
    protected void  updateOfflineMode(){
        // Only forwards when the translator page exists.
        if( translatorFragment!=null ) translatorFragment.updateOfflineMode();
    }


    /**
     * True only while the dialog page exists and is resumed.
     */
    protected boolean isDialogVisible(){
        if( dialogFragment==null )return( false );
        return( dialogFragment.isResumed() );
    }
    protected void updateDialogPage(){
        try{
            if( dialogFragment!=null ) dialogFragment.updateDirs();
        }catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Unknown is returned while no translator exists.
     */
    protected Slid getTransSourceLID(){
        if( translatorFragment!=null ) return( Slid.FromId(translatorFragment.getSourceLangID() ) );
        return Slid.Unknown;
    }
    protected Slid getTransTargetLID(){
        if( translatorFragment!=null ) return( Slid.FromId(translatorFragment.getTargetLangID() ) );
        return Slid.Unknown;
    }

    public abstract int getMaxHisoryItems();
    public abstract ClipboardTranslator createClipboardTranslator();

    /**
     * isInMultiWindowMode exists only from API 24; older devices report false.
     */
    public boolean isMWMode(){
        boolean result=false;
        if( Build.VERSION.SDK_INT>=24 ) result=isInMultiWindowMode();
        return( result );
    }
    /**
     * Shows a dialog labelled yes and cancel. A click value of -1, the platform's BUTTON_POSITIVE,
     * opens this app's details page in settings with requestCode, so the return lands in
     * onActivityResult. The listener, if given, then sees every click.
     */
    public static void showNoPermissionDialog(final Activity activity, String msg, final int requestCode,final android.content.DialogInterface.OnClickListener listener ){
        Dialogs.show( activity,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if( -1==i ) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, requestCode);
                        }
                        if( listener!=null ){
                            listener.onClick( dialogInterface , i );
                        }
                    }
                } ,activity.getString(R.string.app_name),msg
                ,false, new String[]{activity.getString( R.string.yes ),activity.getString( R.string.cancel )} );
    }


    public abstract boolean isDirAutoDetectSupported();

    protected void onStartPreferences(){}

    protected void onStartOfflineDlg(){}

    /**
     * Reloads the traffic preference, sets up the Facebook SDK and app events, may show the rate
     * dialog, and registers the push-message receiver. A screen command queued while paused is
     * then opened and reset to SPACE so it runs only once.
     */
    @Override
    protected void onResume() {

        super.onResume();
        setPrefMinimizeTraffic(MainActivity.getPrefMinimizeTraffic(getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE), "PREF_SAVINGS_TRAFFIC"));
        try {
            if (!((PMTApplication) getApplication()).isDeveloperVersion()) {
                ((PMTApplication) getApplication()).isNeedAppMetrica();
            }
        } catch (Exception ignored) {
        }
        FacebookSdk.setApplicationId(getString(R.string.facebook_client_id));
        FacebookSdk.sdkInitialize(this, 11000);
        AppEventsLogger.activateApp( getApplication() , getString( R.string.facebook_client_id ) );
        if( isNeedRateDialog() ) Dialogs.tryShowRateDialog( this );
        findViewById(android.R.id.content).getRootView().requestLayout();
        if( phrasebookFragment != null && phrasebookFragment.isVisible() ){
            phrasebookFragment.onResume();
        }
        registerPushReceiver();
        isPaused = false;
        if (cmdOnActivate != DRAWER_MENU_CMD.SPACE) {
            onDrawerMenuItemClick(cmdOnActivate,getIntent());
            cmdOnActivate = DRAWER_MENU_CMD.SPACE;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( phrasebookFragment != null && phrasebookFragment.isVisible() ) return;
        setHoldDrawerMenu( PMTUtils.isPortrait(this) ? false : true );
    }

    @Override
    public void onBackPressed() {
        try{
            if( closeDrawerMenu() )return;
            if( phrasebookFragment != null && !phrasebookFragment.isRemoving() && phrasebookFragment.isVisible()
                    && phrasebookFragment instanceof PBFragment ) {
                if( ((PBFragment)phrasebookFragment).back() ) return;
            }
            if( getCurrentItem()!=getCmdIndex(DRAWER_MENU_CMD.TRANSLATOR) ){
                onDrawerMenuItemClick( getCmdIndex( DRAWER_MENU_CMD.TRANSLATOR ),null );
                return;
            }
        }catch ( Exception e ){

        }
        finish();
    }

    /**
     * Opens the phrase's translation in ShowTextActivity under the "target" extra; posted to the
     * UI thread so it can be called from any thread.
     */
    public void onClickShowPhrase( final PhraseBookItem item ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString( "target", item.getTranslation() );
                    Intent i = new Intent( PMTProjActivityBase.this , ShowTextActivity.class );
                    i.putExtras( bundle );
                    startActivity( i );
                } catch ( Exception e ){
                    e.printStackTrace();
                }
            }
        });
    }

    protected boolean getNeeedUpdate(){
        return needUpdate;
    }
    protected void setNeedUpdate(boolean dataNeedUpdate){
        this.needUpdate=dataNeedUpdate;
    }

    /**
     * Updating parameters Translation
     * @param toLang      - first language
     * @param fromLang    - second language
     */
    public void setActiveDirection(int toLang, int fromLang){
        // Does nothing without a translator, and a missing helper skips only the direction change.
        // Spinner listeners stay off while the direction is changed and saved, and are back on
        // before offline mode is refreshed.
        if(translatorFragment == null ) return;
        translatorFragment.setEnableSpinnersListener( false );
        if( translatorFragment.getHelper() != null ) {
            translatorFragment .getHelper() .changeDirection(new Pair<>(toLang, fromLang));
        }
        translatorFragment.saveBothLangToPref(toLang, fromLang);

        translatorFragment.setEnableSpinnersListener( true );
        updateOfflineMode();
    }
    /**
     * translatorFragment must exist; these forwarders have no null check.
     */
    public void updateTemplates(int inLangId, int actLangId) {
        translatorFragment.updateTemplates( inLangId , actLangId );
    }

    public void onInputVoice(View vw) {
        translatorFragment.onInputVoice(vw);
    }
    public void onEditTextRemove(View vw) {
        translatorFragment.onEditTextRemove(vw);
    }


    public void installOcrDataActivity() {
        OcrContentManager.installOcrDataActivity( this );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in onStop, so ActivityLifeCounter sees every start and stop of this
        // activity.
        ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCounter.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTutorial();
        if (!TutorialActivity.isNeedTutorial(this)) {
            checkDynamicPermissions();
        }
        mCmdArrItems=createMenuItems();
        if( getResources().getBoolean( R.bool.portrait_only ) ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        isFirstConnection = true;
        hasConnection= PMTNetUtils.isNetworkConnected(this);
        registerReceiver(mNetworkStateIntentReceiver , new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastPushActionReceiver, new IntentFilter(PromtPush.BROADCAST_PUSH_ACTION), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(broadcastPushActionReceiver, new IntentFilter(PromtPush.BROADCAST_PUSH_ACTION));
        PromtPush.trackAppOpened(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try
        {
            if (intent .getExtras() != null) {
                if (intent .getExtras().get("action") != null) {
                    String act=intent .getExtras().getString( "action" );
                    String actionType=PromtPush.getActionId(act);
                    String actionValue=PromtPush.getActionUrl(act);
                    if( actionType.compareTo("screen")==0 ){
                        DRAWER_MENU_CMD drmItem= DRAWER_MENU_CMD.findCommand(actionValue);
                        if( drmItem!= DRAWER_MENU_CMD.SPACE ){
                            onDrawerMenuItemClick( drmItem , intent );
                        }
                    }
                }
            }
            if( translatorFragment.getExternalSendTo(intent) ){
                onDrawerMenuItemClick( getCmdIndex( DRAWER_MENU_CMD.TRANSLATOR ),null );
                translatorFragment.updateActionBar( true );
            }
        }catch ( Exception e ){
        }
    }


    /**
     * Requires a translator with a helper. Spinner listeners are off around the direction change
     * and save, and an empty text leaves the source text unchanged. The orientation listener stays
     * off until a Handler callback 2000 ms later; the null check covers the fragment being cleared
     * by onDestroy in between.
     */
    protected void translateText(String text, int targetLangId, int sourcelangid) {
        translatorFragment.setEnableSpinnersListener(false);
        translatorFragment.setEnabledOrientationListener(false);


        translatorFragment.getHelper().changeDirection(new Pair<>( targetLangId, sourcelangid));
        translatorFragment.saveBothLangToPref( targetLangId, sourcelangid);
        translatorFragment.setEnableSpinnersListener(true);
        if (!text.isEmpty()) translatorFragment.onUpdateSourceText(text);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (translatorFragment != null) {
                    translatorFragment.setEnabledOrientationListener(true);
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Clears the fragment references and the static recognize flag, then closes the tracker.
        // Both receivers registered in onCreate are unregistered and set to null, so the guards
        // prevent a second unregister.
        translatorFragment =null;
        phrasebookFragment=null;
        historyFragment=null;
        enableRecognize=null;
        Tracker.close();
        if( mNetworkStateIntentReceiver!= null )unregisterReceiver(mNetworkStateIntentReceiver);
        mNetworkStateIntentReceiver=null;

        if( broadcastPushActionReceiver != null ) unregisterReceiver(broadcastPushActionReceiver );
        broadcastPushActionReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onDrawerMenuOpened(View drawerView) {
        // Hides the keyboard when the drawer opens; a missing translator is ignored.
        super.onDrawerMenuOpened(drawerView);
        try {
            this.translatorFragment.hideKeyboard();
        }catch(Exception e){
        }
    }

    @Override
    protected void onPause() {
        try {
            if (!((PMTApplication) getApplication()).isDeveloperVersion()) {
                ((PMTApplication) getApplication()).isNeedAppMetrica();
            }
        } catch ( Exception ignored) {
        }
        super.onPause();
        // Unregisters the push-message receiver and marks the activity paused, so screen push
        // actions are queued for onResume.
        unregisterPushReceiver();

        isPaused = true;
    }

    /**
     * Shows a dialog for broadcasts that carry the Promt.PushData extra; other broadcasts are
     * ignored.
     */
    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().get("Promt.PushData") != null)
                PromtPush.showPushMessageDlg(context, intent, (String) intent.getExtras().get("Promt.PushData"));
        }
    };

    /**
     * Handles push actions by type, ignoring case. url opens the value as a link, and market opens
     * the store intent for it. screen opens the named page now, or queues it in cmdOnActivate
     * while paused. It is registered from onCreate to onDestroy, so it also receives actions while
     * paused.
     */
    BroadcastReceiver broadcastPushActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                String act = intent.getExtras().getString("action");
                String actionType = PromtPush.getActionId(act);
                String actionValue = PromtPush.getActionUrl(act);
                if (actionType.compareToIgnoreCase("url") == 0) {
                    PMTNetUtils.openURL(context, actionValue, true, "");
                } else if (actionType.compareToIgnoreCase("market") == 0) {
                    Intent rateAppIntent = PMTUtils.getPlayMarketIntent(context, actionValue);
                    PMTUtils.startOutActivity(context, rateAppIntent);
                } else if (actionType.compareToIgnoreCase("screen") == 0) {
                    DRAWER_MENU_CMD drmItem = DRAWER_MENU_CMD.findCommand(actionValue);
                    if (drmItem != DRAWER_MENU_CMD.SPACE) {
                        if (!isPaused)
                            onDrawerMenuItemClick(drmItem, intent);
                        else
                            cmdOnActivate = drmItem;
                    }
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                boolean firstPermission = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!firstPermission && permissions.length > 0) {
                    if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        showNoPermissionDialog( this, getString(R.string.no_permission_memory) , WES_PERMISSION_REQUEST_CODE , new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // -2 is the platform's BUTTON_NEGATIVE: cancel closes the
                                // activity, while the positive button already opened settings.
                                if( i != -2 ) return;
                                finish();
                            }
                        } );
                    } else {
                        // Storage was denied but can be asked again: the tutorial is told to close
                        // and the activity finishes.
                        sendBroadcast(new Intent(TutorialActivity.ACTION_CLOSE));
                        finish();
                    }
                }
            }
            break;
            case MY_PERMISSIONS_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runCameraActivity();
                } else {
                    if (permissions.length > 0 && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        showNoPermissionDialog(this, getString(R.string.no_permission_camera), CAMERA_PERMISSION_REQUEST_CODE, null);
                }
                break;
            case MY_PERMISSIONS_READ_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runSmsActivity();
                } else {
                    if (permissions.length > 0 && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        showNoPermissionDialog(this, getString(R.string.no_permission_sms), SMS_PERMISSION_REQUEST_CODE, null);
                }
                break;
            default:
                // Other codes, including the microphone ones, go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
