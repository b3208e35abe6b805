/*
 * Base for custom-event banner adapters that AdMob mediation drives through requestBannerAd. The
 * loader registers a configured adapter instance as the custom-event extra. requestBannerAd hands
 * the mediation listener to that instance, asks it for a banner view and reports received or
 * failed to mediation. Subclasses override getBannerView, dismiss, pause and resume, and report
 * results to the bound AdResultListener either directly or through setAdLoad.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import com.google.ads.AdSize;

public class BaseCustomEventBanner implements CustomEventBanner
{
	private static final String TAG = BaseCustomEventBanner.class.getSimpleName();
	public static final String VIEW_TAG = "CustomEventBanner";
	
	private boolean mDebug = false;
	/**
	 * Defaults to true, so a view from getBannerView counts as loaded until setAdLoad(false).
	 */
	private boolean mAdLoad = true;
	private Context mContext = null;
    protected AdResultListener mAdResultListener = null;
    CustomEventBannerListener _listener = null;

	public void log(String message)
	{
		log(message, null);
	}
	
	protected void dismiss()
	{
		
	}
	
	@Override
	public void destroy()
	{
		log("destroy()");
	}

	protected View getBannerView()
	{
		log("getBannerView()");
		return null;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	public void init(Context context, AdResultListener adResultListener)
	{
		init(context, adResultListener, false);
	}
	
	/**
	 * Binds the adapter to its result listener; this must run before subclass callbacks, which
	 * call mAdResultListener directly.
	 */
	public void init(Context context, AdResultListener listener, boolean debug)
	{
		mContext = context;
		mAdResultListener = listener;
		mDebug = debug;
	}
	
	public boolean isAdLoad()
	{
		return mAdLoad;
	}

	public boolean isDebugMode()
	{
		return mDebug;
	}
	
	/**
	 * Empty body, so every log call in these adapters produces no output.
	 */
	public void log(String message, String errorMsg)
	{
	}
	
	protected void pause()
	{
		
	}
	
	@Override
	public void requestBannerAd(CustomEventBannerListener listener,
								Activity activity, String label, String serverParameter,
								AdSize adSize, MediationAdRequest mediationAdRequest,
								Object customEventExtra)
	{
		log("requestBannerAd(" + label + ", " + adSize + ")");
		
		// The adapter object passed as customEventExtra does the work, not this instance. A
		// missing extra or one of another type fails at once.
		if( customEventExtra != null
		 && customEventExtra instanceof BaseCustomEventBanner )
		{
            _listener = listener;

			// start get and received
			BaseCustomEventBanner adapter = ((BaseCustomEventBanner) customEventExtra);
			adapter.setAdListener(_listener);
			View adView = adapter.getBannerView();

			// The view is reported only when it exists and the adapter has not flagged a failed
			// load; it is tagged with VIEW_TAG first.
			if( adapter.isAdLoad()
			 && adView != null )
			{
				adView.setTag(BaseCustomEventBanner.VIEW_TAG);
				listener.onReceivedAd( adView );
			}
			else
			{
				listener.onFailedToReceiveAd();
			}
		}
		else
		{
			listener.onFailedToReceiveAd();
		}
	}
	
	protected void resume()
	{
		
	}
	
	
	////////////////////////////////////////////////////////////////

	public void setAdLoad(boolean adLoad)
	{
		log("setAdLoad(" + adLoad + ")");
		// Notifies only on a change: true calls onLoadAd and false calls onErrorAd, so repeated
		// calls with the same value stay silent.
		if( mAdLoad != adLoad )
		{
			log("setAdLoad(" + adLoad + ")");
			mAdLoad = adLoad;
			
			if( mAdResultListener != null )
			{
				if( mAdLoad )
					mAdResultListener.onLoadAd();
				else
					mAdResultListener.onErrorAd();
			}
		}
	}
	
	public void setDebugMode(boolean debug)
	{
		mDebug = debug;
	}

    protected CustomEventBannerListener getAdListener() {
        return _listener;
    }

    protected void setAdListener(CustomEventBannerListener listener) {
        _listener = listener;
    }
}
