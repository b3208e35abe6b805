/*
 * Sends analytics events for the translator app through one shared ITracker behind static methods.
 * An init overload installs the tracker, either a given one or one chosen by version number, and
 * startSession, endSession, setOnlineMode and close drive its life cycle. Each event method builds
 * a TrackEvent holding a category, action, label and integer value, adds language custom variables
 * where the call has them, and hands it to execute, which calls tracker.send on the calling
 * thread. Failures are silently dropped in the guarded tracker calls, including a tracker that is
 * null before init or after close. The name of the last screen shown is kept under a lock for
 * other threads.
 */
package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state is static, so the whole process shares one tracker, one executor and one active-screen
 * name.
 */
public class Tracker {

	private static final String CATEGORY_TRANSLATE = "Translate";
	private static final String CATEGORY_PRONOUNCE = "Pronounce";
	private static final String CATEGORY_SOCIAL = "Social";
	private static final String CATEGORY_LINGUISTIC = "Linguistic";
	private static final String CATEGORY_SERVICE = "Service";
	private static final String CATEGORY_SYSTEM = "System";
	private static final String CATEGORY_FEEDBACK = "Feedback";
	private static final String CATEGORY_SETTINGS = "Settings";
	private static final String CATEGORY_SCREEN = "Screen";
	private static final String CATEGORY_LINK = "Link";
	private static final String CATEGORY_INIT = "Init";

	// Social
	private static final String ACTION_SEND = "Send";

	// Linguistic
	private static final String ACTION_LANGUAGE = "Language";
	private static final String ACTION_TEMPLATE = "Template";

	// Translate
	private static final String ACTION_TEXT = "Text";
	private static final String ACTION_WORD = "Word";
	private static final String ACTION_SITE = "Site";

	// Pronounce
	private static final String ACTION_FORVO = "Forvo";

	// Service
	private static final String ACTION_VOICE = "Voice";
	private static final String ACTION_EXTERNAL = "External";
	private static final String ACTION_BUFFER = "Buffer";
	
	// System
	private static final String ACTION_ROAMING = "Roaming";

	// Service - Voice
	private static final String LABEL_INPUT = "Input";

	// Service - External
	private static final String LABEL_SEND_TO = "SendTo";
	private static final String LABEL_SMS = "SMS";

	// Service - Buffer
	private static final String LABEL_AUTO_INSERT = "AutoInsert";
	private static final String LABEL_GRAB = "Grab";
	private static final String LABEL_FULL_OPEN = "FullOpen";
	private static final String LABEL_BUTTON_COPY = "ButtonCopy";

	// Linguistics
	private static final String LABEL_CHANGE = "Change";
	private static final String LABEL_SRC_CHANGE = "SrcChange";
	private static final String LABEL_TRG_CHANGE = "TrgChange";
	private static final String LABEL_REVERT = "Revert";
	private static final String LABEL_AUTO = "Auto";

	// Settings
	private static final String LABEL_ABOUT = "About";
	private static final String LABEL_HOME = "Home";
	
	private static final String ACTION_SETTINGS = "Settings";
	
	private static final String ACTION_OPEN = "Open";	
	private static final String LABEL_OPEN = "Open";
	private static final String ACTION_ABOUT = "About";	
	
	private static final String ACTION_SCREEN = "Screen";
	private static final String ACTION_DICTIONARY = "Dictionary";
	
	private static final String LABEL_SAMPLES = "Samples";
	private static final String LABEL_DECLINATION = "Declination";

	private static final String ACTION_LANG_CHANGE_TRANSLATE = "LangChangeTranslate";
	private static final String ACTION_TEMPLATE_CHANGE_TRANSLATE = "TemplateChangeTranslate";

	private static final String ACTION_REMINDER ="Reminder";
	private static final String LABEL_POSTPONE ="Postpone";
	private static final String LABEL_APPSTORE ="AppStore";
	private static final String LABEL_NO_THANKS ="NoThanks";	

	private static final String ACTION_GET_PAID_VERSION = "GetPaidVersion";

	private static final String ACTION_SAVINGS_TRAFFIC_ON_ROAMING = "SavingsTrafficOnRoaming";
	private static final String LABEL_SET = "Set";
	private static final String LABEL_UNSET = "Unset";
	
	private static final String LABEL_EMAIL = "Email";

	private static final String LABEL_CLEAN = "Clean";
	
	// Offline translation marker
	private static final String VALUE_OFFLINE = "Offline";
	
	/**
	 * Dispatch period passed to the tracker while online; setOnlineMode passes -1 instead when
	 * offline.
	 */
	private static final int GA_DISPATCH_PERIOD = 60;
		
	public static final int GA_VERSION_V1 = 1;
	public static final int GA_VERSION_V3 = 3;
	public static final int GA_VERSION_V4 = 4;

	static public enum Screen{
		Translator, Phrasebook, History, Offline, Settings, TranslateSms, HelpFeedback, Feedback, About, SendTo, FullScreen, Notification, Dialog, ContextAction
	}
	/**
	 * Custom-variable slots are the ordinals, so Null takes 0 and the others get 1 to 5: Template
	 * 1, SrcLang 2, TrgLang 3, UserLang 4, Reserved 5.
	 */
	private enum ECustomVar{
		Null,
		Template,
		SrcLang,
		TrgLang,
		UserLang,

		Reserved
	}

	/**
	 * Created by whichever init runs first and shut down by close.
	 */
	private static ExecutorService executor;
	/**
	 * Starts false, so a first setOnlineMode(false) returns early and never touches the dispatch
	 * period.
	 */
	private static boolean onlineMode;
	private static ITracker tracker;
	/**
	 * Stays empty until the first eventShowScreen call.
	 */
	private static String		activeScreen = "";
	private static Object		activeScreenLock = new Object();
	
	/**
	 * Both fields are nulled even when closing throws, because the assignments sit after the try.
	 * Events sent afterwards fail inside execute and are dropped until init runs again.
	 */
	public static void close()
	{
		try
		{
			if( tracker != null)
				tracker.close();
			if( executor != null )
				executor.shutdown();
		}
		catch(Exception exc)
		{

		}
		tracker = null;
		executor = null;
	}
	
	public static void endSession()
	{
		try
		{
			if( tracker != null)
				tracker.endSession();
		}
		catch(Exception exc)
		{
			
		}
	}
	
	/**
	 * The value is the number of inserted characters, and the four language arguments go out as
	 * custom variables 1 to 4.
	 */
	public static void eventBufferInsert(int length, String template, String srcLang, String trgLang, String userLang)
		{
			TrackEvent event = new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_AUTO_INSERT, length);
			setStandartEvent(event, template, srcLang, trgLang, userLang);
			execute(event);
		}
	
		public static void eventClearText()
		{
			execute( new TrackEvent(CATEGORY_SERVICE, ACTION_TEXT, LABEL_CLEAN, 1 ) );
		}
	public static void eventCopyButtonToBuffer(int length)
	{
		execute( new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_BUTTON_COPY, length) );		
	}

	public static void eventExternalSendTo(int length)
	{
		execute( new TrackEvent(CATEGORY_SERVICE, ACTION_EXTERNAL, LABEL_SEND_TO, length) );
	}
	
	public static void eventFeedbackAppstore()
	{
		// This event uses "Settings" as its action, like eventFeedbackSendEmail, which differs
		// only by label.
		execute(new TrackEvent(CATEGORY_FEEDBACK, CATEGORY_SETTINGS, LABEL_APPSTORE, 1));
	}
	
	public static void eventFeedbackRiminderAppstore(){
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_APPSTORE, 1));
	}
	
	public static void eventFeedbackRiminderNoThanks(){
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_NO_THANKS, 1));
	}
	
	public static void eventFeedbackRiminderOpen(){
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, ACTION_OPEN, 1));
	}
	
	public static void eventFeedbackRiminderPostpone(){
		execute(new TrackEvent(CATEGORY_FEEDBACK, ACTION_REMINDER, LABEL_POSTPONE, 1));
	}
	
	public static void eventFeedbackSendEmail()
	{
		execute(new TrackEvent(CATEGORY_FEEDBACK, CATEGORY_SETTINGS, LABEL_EMAIL, 1));
	}

	/**
	 * The caller's screen and configuration strings become the action and label under the Init
	 * category.
	 */
	public static void eventInitApp(String screen, String configuration)
		{
			execute(new TrackEvent(CATEGORY_INIT, screen, configuration, 1));
		}

	public static void eventInterceptClipboard(int length)
	{
		execute(new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_GRAB, length));		
	}

	public static void eventLangAuto(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_AUTO, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}

	public static void eventLangRevert(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_REVERT, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}
	
	public static void eventOpenAppOfNotify(int length)
	{
		execute( new TrackEvent(CATEGORY_SERVICE, ACTION_BUFFER, LABEL_FULL_OPEN, length) );
	}

	public static void eventPrefAutoPasteClipboard(boolean isSet)
	{
		// The boolean picks the label: true sends "Set" and false sends "Unset", always with value
		// 1.
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_BUFFER, isSet ? LABEL_SET : LABEL_UNSET, 1));
	}

	public static void eventPrefAutoTrLangChanged(boolean isSet) {
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_LANG_CHANGE_TRANSLATE, isSet ? LABEL_SET : LABEL_UNSET, 1));
	}
	
	public static void eventPrefAutoTrTplChanged(boolean isSet) {
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_TEMPLATE_CHANGE_TRANSLATE, isSet ? LABEL_SET : LABEL_UNSET, 1));
	}

	public static void eventPrefBuyFullVer()
	{
		// An empty label is sent, so the event carries only category, action and value 1.
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_GET_PAID_VERSION, "", 1));
	}

	public static void eventPrefMinimizeTrafficOnRoaming(boolean isSet)
	{
		execute(new TrackEvent(CATEGORY_SETTINGS, ACTION_SAVINGS_TRAFFIC_ON_ROAMING, isSet ? LABEL_SET : LABEL_UNSET, 1));
	}

	public static void eventRoaming(boolean isSet)
	{
		execute(new TrackEvent(CATEGORY_SYSTEM, ACTION_ROAMING, isSet ? LABEL_SET : LABEL_UNSET, 1));		
	}

	public static void eventSendTranslation(String social, int length)
	{
		execute( new TrackEvent(CATEGORY_SOCIAL, ACTION_SEND, social, length) );
	}

	public static void eventShowAbout()
	{
		execute( new TrackEvent(CATEGORY_SETTINGS, ACTION_OPEN, LABEL_ABOUT, 1) );
	}

	public static void eventShowDeclination()
	{
		execute( new TrackEvent(CATEGORY_LINK, ACTION_DICTIONARY, LABEL_DECLINATION, 1) );
	}

	public static void eventShowFeedback()
	{
		execute( new TrackEvent(CATEGORY_SETTINGS, ACTION_OPEN, LABEL_HOME, 1) );
	}

	public static void eventShowSamples()
	{
		execute( new TrackEvent(CATEGORY_LINK, ACTION_DICTIONARY, LABEL_SAMPLES, 1) );
	}

	/**
	 * The screen is sent before activeScreen is updated, so getActiveScreen returns the new name
	 * only after the send call has returned.
	 */
	public static void eventShowScreen(Activity activity, String screenName)
	{
		executeScreen(activity, screenName);

		synchronized (activeScreenLock)
		{
			activeScreen = screenName;
		}
	}

	public static void eventSpeakForvo(String word)
	{
		// The word is both the label and the source of the value; a null word throws
		// NullPointerException to the caller, since length() runs outside the guarded send.
		execute( new TrackEvent(CATEGORY_PRONOUNCE, ACTION_FORVO, word, word.length()) );
	}

	public static void eventSpeakText(int length)
	{
		execute( new TrackEvent(CATEGORY_PRONOUNCE, ACTION_TEXT, "", length) );
	}

	public static void eventSrcLangChange(String template, String srcLang, String trgLang, String userLang)
		{
			TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_SRC_CHANGE, 1);
			setStandartEvent(event, template, srcLang, trgLang, userLang);
			execute(event);
		}

	public static void eventTemplateChange(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_TEMPLATE, LABEL_CHANGE, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}

	public static void eventTranslateSMS(int length)
	{
		execute( new TrackEvent(CATEGORY_SERVICE, ACTION_EXTERNAL, LABEL_SMS, length) );
	}
	
	public static void eventTranslateSite(String siteName, String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_SITE, siteName, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}

	public static void eventTranslateText(String text, String template, String srcLang, String trgLang, String userLang, boolean offline)
	{
		// The label is empty and the value is the text length, so translating "hello" sends value
		// 5; a null text throws here, outside any catch.
		TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_TEXT, "", text.length());
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		// Offline translations add a fifth custom variable in the Reserved slot, with value
		// "Offline".
		if( offline )
			event.setCustomVar(ECustomVar.Reserved.ordinal(), ECustomVar.Reserved.name(), VALUE_OFFLINE, 3 );
		execute(event);
	}
	
	public static void eventTranslateWord(String text, String template, String srcLang, String trgLang, String userLang, boolean offline)
	{
		// Unlike eventTranslateText, the word itself goes out as the label.
		TrackEvent event = new TrackEvent(CATEGORY_TRANSLATE, ACTION_WORD, text, text.length());
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		if( offline )
			event.setCustomVar(ECustomVar.Reserved.ordinal(), ECustomVar.Reserved.name(), VALUE_OFFLINE, 3 );
		
		execute(event);
	}
	
	public static void eventTrgLangChange(String template, String srcLang, String trgLang, String userLang)
	{
		TrackEvent event = new TrackEvent(CATEGORY_LINGUISTIC, ACTION_LANGUAGE, LABEL_TRG_CHANGE, 1);
		setStandartEvent(event, template, srcLang, trgLang, userLang);
		execute(event);
	}

	public static void eventVoiceInput(int length)
	{
		execute( new TrackEvent(CATEGORY_SERVICE, ACTION_VOICE, LABEL_INPUT, length) );
	}

	private static void execute(final TrackEvent event)
	{
		// Sending happens synchronously on the caller's thread. Any exception, including a
		// NullPointerException when no tracker is installed, is swallowed and the event is lost.
		try { tracker.send(event.category, event.action, event.label, event.value, event.listCustomVar); }
		catch(Exception exc) {	}
	}

	private static void executeScreen(final Activity activity, final String screenName)
	{
		try { tracker.sendScreen(activity, screenName); }
		catch(Exception exc) {	}
	}

	/**
	 * Reads under the same lock as eventShowScreen, so a reader on another thread sees the latest
	 * completed write.
	 */
	public static String getActiveScreen()
	{
		synchronized (activeScreenLock)
		{
			return activeScreen;
		}
	}

	/**
	 * Replaces any existing tracker unconditionally, unlike the version-based init, which keeps
	 * one already installed; the context argument is not read.
	 */
	public static void init(ITracker tracker_, Context context)
	{
		tracker = tracker_;
		if( executor == null )
			executor = Executors.newSingleThreadExecutor();		
	}

	public static void setOnlineMode(boolean isOnline)
	{
		// Repeated calls with the same state do nothing, so the tracker is reconfigured only on a
		// real change.
		if( onlineMode == isOnline )
			return;
		onlineMode = isOnline;

		// Online passes GA_DISPATCH_PERIOD (60) and offline passes -1. With no tracker this throws
		// and the error is swallowed, while onlineMode keeps its new value.
		try	{ tracker.setDispatchPeriod( onlineMode ? GA_DISPATCH_PERIOD : -1 ); }
		catch(Exception exc){ }
	}
	
	public static void startSession()
	{
		try
		{
			if( tracker != null)
				tracker.startSession();
		}
		catch(Exception exc)
		{
			
		}
	}

	/**
	 * A send request that bundles the event fields with its custom variables in the order they
	 * were added; run performs the same guarded send as execute.
	 */
	private static class TrackEvent implements Runnable
	{
		public TrackEvent(String category_, String action_, String label_, int value_){
			this.category = category_; this.action = action_; this.label = label_; this.value = value_;
		}
		
		public void setCustomVar(int number, String name, String value, int scope)
		{
			// Each call appends, so adding the same slot twice sends both entries.
			listCustomVar.add(new CustomVar(number, name, value, scope));
		}
		
		@Override
		public void run()
		{
			try	{ tracker.send(category, action, label, value, listCustomVar); }
			catch (Exception exc) {	}
		}
		
		public String category = "";
		public String action = "";
		public String label = "";
		public int value = 1;
		public ArrayList<CustomVar> listCustomVar = new ArrayList<CustomVar>();
	}
	
	/**
	 * Adds the four standard variables in slot order 1 to 4, all with scope 3. A null event is
	 * ignored, and null strings are passed through as given.
	 */
	private static void setStandartEvent(TrackEvent event, String template, String srcLang, String trgLang, String userLang)
	{
		if( event == null )
			return;
		
		event.setCustomVar(ECustomVar.Template.ordinal(), ECustomVar.Template.name(), template, 3);
		event.setCustomVar(ECustomVar.SrcLang.ordinal(), ECustomVar.SrcLang.name(), srcLang, 3);
		event.setCustomVar(ECustomVar.TrgLang.ordinal(), ECustomVar.TrgLang.name(), trgLang, 3);
		event.setCustomVar(ECustomVar.UserLang.ordinal(), ECustomVar.UserLang.name(), userLang, 3);
	}
	
	
	/**
	 * Creates a tracker only if none is installed, so a second call with another version keeps the
	 * first. An unknown version leaves tracker null and every later event is dropped. An exception
	 * while building the tracker is swallowed and also skips creating the executor.
	 */
	public static void init(int version, Context context)
	{
		try {
			PMTUtils.isDeveloperMode(context);

			if (tracker == null) {
				switch (version) {
					case GA_VERSION_V3:
						tracker = new TrackerV3(context);
						break;
					case GA_VERSION_V1:
						// Version 1 is built from the tracking id in string resources, while
						// versions 3 and 4 take only the context.
						tracker = new TrackerV1(context.getString(R.string.ga_trackingId), context);
						break;
					case GA_VERSION_V4:
						tracker = new TrackerFirebase(context);
						break;
				}
			}
			if( executor == null )
				executor = Executors.newSingleThreadExecutor();		
		}
		catch(Exception exc)
		{
			
		}
	}

}
