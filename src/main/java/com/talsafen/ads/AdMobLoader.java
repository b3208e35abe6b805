/*
 * Places an AdMob banner into a container view of an activity and swaps it with an offline
 * fallback view as loads fail or succeed. The activity lifecycle drives a small state machine
 * through resumeAd, pauseAd and destroyAd. The first resumeAd, starting from DESTROY, builds the
 * AdView and sends the first request. A Timer then promotes CREATED to START and re-requests the
 * banner after a long enough gap since the last load result. Unless mOnlyAdMob is set, the request
 * carries the enum's third-party adapters as custom-event extras, and they report back through
 * onLoadAd and onErrorAd. The UI thread and the timer thread share state through the volatile
 * status, the object monitor and reqTimeLock.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobLoader implements AdResultListener
{
	////////////////////////////////////////////////////////////////////
	// static variables
	private static final	String	LOG_TAG = AdMobLoader.class.getSimpleName();
    private static final boolean AD_TEST = false;

    /**
     * Refresh period in milliseconds: the timer fires every 50000 ms, and it issues a refresh only
     * when more than 35000 ms (this value minus 15 s) have passed since the last request time.
     */
    private static final long AD_TIMEOUT = 50 * 1000;

    public final static AdSize		AD_SIZE_BANNER = AdSize.BANNER;
    /**
     * Banner size in density-independent pixels; createAd multiplies these by the display density
     * to get the container layout size in pixels.
     */
    public final static int			AD_SIZE_WIDTH  = AD_SIZE_BANNER.getWidth();
    public final static int			AD_SIZE_HEIGHT = AD_SIZE_BANNER.getHeight();


    ////////////////////////////////////////////////////////////////////
	// variables
	private 	boolean		mOnlyAdMob = false;

    private	Activity	mActivity = null;
    private	View		mOfflineAd = null;
    private	int			mAdPlaceRes = 0;

    /**
     * The timer thread reads this without locking, hence volatile; every write goes through the
     * synchronized setStatus. It starts at DESTROY so that the first resumeAd builds the ad.
     */
    private	volatile EStatus				status = EStatus.DESTROY;
    private			AdView				adMobView = null;
    /**
     * Tracks whether the offline view is currently shown; visibleOfflineAd compares against it to
     * skip redundant swaps and animations.
     */
    private			boolean				isVisibleOfflineAd;
    private AdRequest adRequest = null;
    /**
     * Time in ms of the last load result or resume. SDK callbacks write it and the timer thread
     * reads it, so both sides go through reqTimeLock.
     */
    long mAdReqTime = 0;
    Object reqTimeLock = new Object();


    ////////////////////////////////////////////////////////////////////
	// static methods
	private static void log(String message)
	{
		if( message != null )
			Log.d(LOG_TAG, message);
	}



    ////////////////////////////////////////////////////////////////////
	// methods

	public AdMobLoader(Activity activity, int adPlaceRes, View offlineAd) {
		mActivity = activity;
        mAdPlaceRes = adPlaceRes;
        mOfflineAd = offlineAd;
	}

    public AdMobLoader(Activity activity, int adPlaceRes, View offlineAd, boolean onlyAdMob) {
        this(activity, adPlaceRes, offlineAd);
        mOnlyAdMob = onlyAdMob;
    }

    /**
     * Process-wide ids set by intializeAdmobSDK and shared by every loader; an empty value makes
     * createAd fall back to the string resource.
     */
    static String s_unitId = "";
    static String s_appId = "";

	/**
	 * Call before creating loaders: it records the ids and starts the Mobile Ads SDK. A null or
	 * empty appId is replaced by the admob_app_id resource. unitId is stored as given, so null or
	 * empty defers to the unit id resource in createAd.
	 */
	public static void intializeAdmobSDK(Context context, String appId, String unitId)
	{
        if (appId == null || appId.isEmpty() )
            appId = context.getResources().getString(R.string.admob_app_id);
        s_unitId = unitId;
        s_appId = appId;
		MobileAds.initialize(context);
	}

	/**
	 * Shows the offline view (true) or the AdMob banner (false), hiding the other and sliding
	 * both. Nothing happens, and the flag stays unchanged, when the requested state is already
	 * current or the loader is paused or destroyed, so late SDK callbacks cannot change the
	 * screen. Without an offline view only the banner's visibility changes.
	 */
	private void visibleOfflineAd(boolean visible)
	{
		if( isVisibleOfflineAd == visible )
			return;

		if( status == EStatus.DESTROY
		 || status == EStatus.STOP )
			return;

		log("visibleOfflineAd(" + visible + ")");
		isVisibleOfflineAd = visible;

		try {
			adMobView.setVisibility( visible ? View.INVISIBLE : View.VISIBLE );
			if( mOfflineAd != null )
			{
				AdMobLoader.startAnimation(adMobView, !visible);
				AdMobLoader.startAnimation(mOfflineAd, visible);

				mOfflineAd.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
			}
		} catch (Exception e) {
			e.printStackTrace();
			log("visibleOfflineAd() Exception: " + e.toString());
		}
	}

	/**
	 * Slides a view vertically by its own height over 500 ms. true moves it from one height below
	 * (delta 1) into place (0); false moves it from its place up by one height (-1). setFillAfter
	 * keeps the end position, so a hidden view stays shifted until the next animation.
	 */
	public static void startAnimation(View view, boolean visible)
	{
		float fromYDelta = 0, toYDelta = 0;

		if( !visible )
		{
			fromYDelta = 0;
			toYDelta = -1;
		}
		else
		{
			fromYDelta = 1;
			toYDelta = 0;
		}

		try
		{
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta );

			animation.setDuration( 500 );
			animation.setFillAfter(true);

			view.startAnimation(animation);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log(e.toString());
		}
	}

    // AdListener
	private AdListener adListener = new AdListener()
	{
		@Override
		public void onAdFailedToLoad(int err)
		{
			// Code to be executed when an ad request fails.
            updateReqTime();
            // Whatever the code, the failure path calls onErrorAd(), which shows the offline view
            // and leaves the next request to the timer.
            switch (err) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    log("onAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR)");
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    log("onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST)");
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    log("onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR)");
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    log("onAdFailedToLoad(ERROR_CODE_NO_FILL)");
                    break;
                default:
                    log("onAdFailedToLoad(" + err + ")");
            }
            onErrorAd();
		}

		@Override
		public void onAdOpened()
		{
			// Code to be executed when an ad opens an overlay that covers the screen.
			log("onAdOpened()");
		}

		@Override
		public void onAdLoaded()
		{
			// Code to be executed when an ad finishes loading.
			log("onAdLoaded()");
            // Recording the result time restarts the 35-second window the timer checks before
            // refreshing.
            updateReqTime();
            int sdk = Build.VERSION.SDK_INT;
            // Jelly Bean WebViews are switched to software rendering
            if (Build.VERSION_CODES.JELLY_BEAN == sdk || Build.VERSION_CODES.JELLY_BEAN_MR1 == sdk || Build.VERSION_CODES.JELLY_BEAN_MR2 == sdk) {
                ViewGroup og = adMobView;
                // A WebView can sit at any depth inside the AdView, so the whole tree is searched
                // rather than only direct children.
                for (View v : getAllChildrenBFS(og))
                    if (v instanceof WebView)
                        ViewCompat.setLayerType(v, View.LAYER_TYPE_SOFTWARE, null);
            }
			visibleOfflineAd( false );
		}
	};

    /**
     * Breadth-first walk that returns the root itself followed by all descendants, level by level.
     * For a plain View the list holds only that view.
     */
    private List<View> getAllChildrenBFS(View v) {
        List<View> visited = new ArrayList<>();
        List<View> unvisited = new ArrayList<>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i=0; i<childCount; i++) unvisited.add(group.getChildAt(i));
        }

        return visited;
    }

    /**
     * Transitions are governed by setStatus. DESTROY to START builds the ad, which then sits in
     * CREATED. The timer moves CREATED to START, pauseAd sets STOP and destroyAd sets DESTROY.
     */
    private enum EStatus
	{
		CREATED,
		// сразу после создания

		START,
		// загрузка online баннера

		STOP,
		// загрузка online баннера прекращена

		DESTROY
		// уничтожение online баннера
	}

	/**
	 * Builds the AdView and starts the first load. It returns silently if there is no activity or
	 * no view with mAdPlaceRes, leaving status at DESTROY so that a later resumeAd retries. It
	 * runs inside the synchronized setStatus, so its own setStatus(CREATED) call re-enters the
	 * same monitor.
	 */
	private void createAd()
	{
		log("createAd()");

		if( mActivity == null )
			return;
		
		ViewGroup advertContainer = (ViewGroup) mActivity.findViewById(mAdPlaceRes);
		if (advertContainer == null)
			return;

        setStatus(EStatus.CREATED);
		try
		{
            // Seeds the visibility flag from the view's actual state so that the first
            // visibleOfflineAd call is not wrongly skipped.
            if( mOfflineAd != null )
			    isVisibleOfflineAd = (mOfflineAd.getVisibility() == View.VISIBLE);

			// Create a banner ad. The ad size and ad unit ID must be set before calling loadAd.
			adMobView = new AdView(mActivity);
			// A non-empty id from intializeAdmobSDK wins; otherwise the admob_unit_id resource is
			// used.
			String unitId = (s_unitId != null && !s_unitId.isEmpty()) ? s_unitId : mActivity.getString(R.string.admob_unit_id);
			adMobView.setAdUnitId(unitId);
			adMobView.setAdSize(AD_SIZE_BANNER);
			
			// Set the adListener;
			adMobView.setAdListener(adListener);

			adMobView.setVisibility(View.VISIBLE);

			int sdk = Build.VERSION.SDK_INT;
			if (Build.VERSION_CODES.JELLY_BEAN == sdk || Build.VERSION_CODES.JELLY_BEAN_MR1 == sdk || Build.VERSION_CODES.JELLY_BEAN_MR2 == sdk) {
				ViewCompat.setLayerType(adMobView, View.LAYER_TYPE_SOFTWARE, null);
			}

		    float scale = mActivity.getResources().getDisplayMetrics().density;
			// Converts the dp size to pixels: for the 320x50 banner at density 2.0 this gives
			// 640x100, and the int cast truncates any fraction.
			ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams((int)(AD_SIZE_WIDTH * scale), (int)(AD_SIZE_HEIGHT * scale));
			adMobView.invalidate();
			advertContainer.addView(adMobView, lParam);

			if( mOnlyAdMob )
			{
				// Initiate a generic request to load it with an ad.
				adRequest = new AdRequest.Builder().build();
			}
			else
			{
				// adapter_init
				CustomEventExtras extras = new CustomEventExtras();
				// Each adapter is reset, bound to this loader as its AdResultListener and
				// registered under its label. The mediation custom event with that label then
				// receives the adapter object as its extra. init returns true for every constant,
				// so all four labels are added, MOBFOX with a null adapter.
				for( EADMOB_ADAPTERS adapter : AdMobLoader.EADMOB_ADAPTERS.values() )
				{
					adapter.dismiss();
					if( adapter.init(mActivity, this) )
					{
						extras.setExtra(adapter.mLabel, adapter.mAdapter);
					}
				}

				for( EADMOB_ADAPTERS adapter : AdMobLoader.EADMOB_ADAPTERS.values() )
				{
					adapter.dismiss();
					if( adapter.init(mActivity, this) )
					{
						extras.setExtra(adapter.mLabel, adapter.mAdapter);
					}
				}

				adRequest = new AdRequest.Builder()
						.addNetworkExtras(extras)
						.build();
			}

			// The built request is kept in adRequest, and each refreshAd reuses it.
			adMobView.loadAd(adRequest);

            // The first tick comes 2 s later and moves CREATED to START.
            startTimer();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			log("createAd() Exception: " + e.toString());
		}
	}

	/**
	 * Stops the timer, dismisses the adapters and destroys the AdView. It returns early when the
	 * status is already DESTROY, so repeated calls have no effect, and a later resumeAd builds a
	 * new AdView.
	 */
	public void destroyAd()
	{
		try
		{
			if( !setStatus(EStatus.DESTROY) )
				return;

			log("destroyAd()");

            stopTimer();
			// adapters destroy
			if( !mOnlyAdMob )
			for( EADMOB_ADAPTERS adapter : AdMobLoader.EADMOB_ADAPTERS.values() )
			{
				adapter.dismiss();
			}

			adMobView.destroy();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			log("destroyAd() Exception: " + e.toString());
		}
	}

	public AdView getAdMobView()
	{
		return adMobView;
	}
	
	public EStatus getStatus()
	{
		return status;
	}

	/**
	 * Single gate for every state change, sharing its monitor with the timer's block. It returns
	 * true only when the caller should carry out the transition. A repeat of the current state,
	 * STOP from DESTROY and START from DESTROY all return false; START from DESTROY first builds
	 * the ad through createAd, which sets CREATED. So the first resumeAd gets false and skips its
	 * resume work, and the timer later reaches START.
	 */
	private synchronized boolean setStatus(EStatus newStatus)
	{
		if( status == newStatus )
			return false;
		
		if( status == EStatus.DESTROY
			&& newStatus == EStatus.STOP )
			return false;

		if( status == EStatus.DESTROY
		 && newStatus == EStatus.START )
		{
			createAd();
			return false;
		}

		status = newStatus;
		return true;
	}

	/**
	 * The adapters and the AdMob failure path both call this. The timestamp delays the next timer
	 * refresh before the offline view is shown.
	 */
	@Override
	public void onErrorAd()
	{
        updateReqTime();

		log("onErrorAd()");
		visibleOfflineAd(true);
	}

	@Override
	public void onLoadAd()
	{
		visibleOfflineAd( false );
	}

	public void pauseAd()
	{
		try
		{
			// Also applies while CREATED, before the first timer tick.
			if( !setStatus(EStatus.STOP) )
				return;

			log("pauseAd()");

            stopTimer();

			// adapter_pause
			if( !mOnlyAdMob )
			for( EADMOB_ADAPTERS adapter : AdMobLoader.EADMOB_ADAPTERS.values() )
			{
				adapter.pause();
			}

			adMobView.pause();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			log("pauseAd() Exception: " + e.toString());
		}
	}

    // refresh
	public boolean refreshAd()
	{
		// AdMob
		try
		{
            // The timer calls this from its own thread, so the AdView work is posted to the UI
            // thread. The method returns true whether or not the load succeeds; a failure arrives
            // later through adListener.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        adMobView.loadAd(adRequest);
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                        log("refreshAd() Exception: " + e.toString());
                    }
                }
            });
		}
		catch( Exception e )
		{
			e.printStackTrace();
			log("refreshAd() Exception: " + e.toString());
		}

		return true;
	}

	/**
	 * Moves to START from CREATED or STOP and restarts the timer. From DESTROY it builds the ad
	 * and returns instead, and when already at START it does nothing. The request time is reset
	 * first, and the timer fires at 2 s and then every 50 s. The 2 s tick sees about 2000 ms (not
	 * over 35000) and skips. The 52 s tick refreshes unless a load result arrived after the 17 s
	 * mark.
	 */
	public void resumeAd()
	{
		try
		{
			if( !setStatus(EStatus.START) )
				return;

			log("resumeAd()");
			adMobView.resume();
            if( isVisibleOfflineAd && mOfflineAd != null )
                mOfflineAd.invalidate(); // force repaint()

			// adapters_resume
			if( !mOnlyAdMob )
			for( EADMOB_ADAPTERS adapter : AdMobLoader.EADMOB_ADAPTERS.values() )
			{
				adapter.resume();
			}

            updateReqTime();
            startTimer();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			log("resumeAd() Exception: " + e.toString());
		}
	}

	/**
	 * Takes effect on the next swap; unlike createAd, this does not re-read isVisibleOfflineAd
	 * from the new view.
	 */
	public void setOfflineAd(View offline)
	{
        mOfflineAd = offline;
	}


    private Timer mTimer;

    /**
     * cancel discards the scheduled ticks. Nulling the field lets startTimer create a fresh Timer,
     * since a cancelled java.util.Timer cannot be scheduled again.
     */
    private void stopTimer() {
        if( mTimer == null )
            return;

        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }
    private void startTimer() {
        if( mTimer != null )
            stopTimer();

        mTimer = new Timer();
        // Runs on the Timer's background thread. The CREATED check and the promotion share the
        // loader's monitor with setStatus, so a pause or destroy cannot slip in between them; the
        // START check below reads the volatile status without the lock.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AdMobLoader.this) {
                    if (status == EStatus.CREATED) {
                        setStatus(EStatus.START);
                        Thread.currentThread().setName("AdMobLoader");
                    }
                }

                if( status == EStatus.START ) {
                    long duration = System.currentTimeMillis() - getReqTime();
                    // With AD_TIMEOUT at 50000 the threshold is 35000 ms. A result recorded 40 s
                    // ago triggers a refresh; one recorded 20 s ago waits for the next tick.
                    if( duration > AD_TIMEOUT - 15000 ) { // 15sec
                        refreshAd();
                    }
                }
            }
        }, 2000, AD_TIMEOUT);
    }

    private long getReqTime()
    {
        synchronized (reqTimeLock) {
            return mAdReqTime;
        }
    }
    private void updateReqTime()
    {
        synchronized (reqTimeLock) {
            mAdReqTime = System.currentTimeMillis();
        }
    }

    public void onAdClosed() {

    }


    /**
     * Fixed set of third-party banner sources. As enum constants, their adapter fields are static
     * state shared by every AdMobLoader in the process.
     */
    private enum EADMOB_ADAPTERS
	{
		YANDEX("Yandex", null),
        IVENGO("iVengo",
				 new AdMobIVengoAdapter("YOUR_IVENGO_APP_ID")),
		MOBFOX("MobFox", null),
		INMOBI("InMobi", null),
		;
        private String mLabel;
		private CustomEventBanner mAdapter;
		
		EADMOB_ADAPTERS(String label, CustomEventBanner adapter)
		{
			mLabel = label;
			mAdapter = adapter;
		}

		/**
		 * INMOBI initializes its SDK and creates a fresh adapter; YANDEX creates a fresh adapter
		 * with its block id; IVENGO reuses the adapter built with the constant; MOBFOX does
		 * nothing. Each adapter is bound to the given listener so that its load results reach the
		 * loader. The method always returns true.
		 */
		public boolean init(Activity context, AdResultListener listener )
		{
			switch( this )
			{
				case INMOBI:
                    InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                    InMobiSdk.init(context, "YOUR_INMOBI_ACCOUNT_ID");
                    this.mAdapter = new AdMobInMobiAdapter();
					((BaseCustomEventBanner)mAdapter).init(context, listener, false);
					break;

				case MOBFOX:
					break;

				case YANDEX:
					this.mAdapter = new AdMobYandexAdapter("YOUR_YANDEX_BLOCK_ID");
					if( mAdapter != null )
						((BaseCustomEventBanner)mAdapter).init(context, listener, false);
					break;

                case IVENGO:
                default:
                    if( mAdapter != null && mAdapter instanceof BaseCustomEventBanner )
                        ((BaseCustomEventBanner)mAdapter).init(context, listener, false);
                    break;
			}
			
			return true;
		}
		
		/**
		 * Skips null adapters (MOBFOX) and adapters that are not a BaseCustomEventBanner; pause
		 * and resume below follow the same rule.
		 */
		public void dismiss()
		{
			if( mAdapter == null )
				return;
			
			switch( this )
			{
				default:
					if( mAdapter instanceof BaseCustomEventBanner )
						((BaseCustomEventBanner) mAdapter).dismiss();
					break;
			}

		}
		
		public void pause()
		{
			if( mAdapter == null )
				return;
			
			switch( this )
			{
				default:
					if( mAdapter instanceof BaseCustomEventBanner )
						((BaseCustomEventBanner) mAdapter).pause();
					break;
			}
		}
		
		public void resume()
		{
			if( mAdapter == null )
				return;
			
			switch( this )
			{
				default:
					if( mAdapter instanceof BaseCustomEventBanner )
						((BaseCustomEventBanner) mAdapter).resume();
					break;
			}
		}
	}
}
