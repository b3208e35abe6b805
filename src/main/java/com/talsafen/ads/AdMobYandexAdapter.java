/*
 * Yandex banner adapter for AdMob custom-event mediation. When
 * BaseCustomEventBanner.requestBannerAd asks it for a view, it builds a 320x50 Yandex banner and
 * starts loading it. It forwards load success or failure to the AdResultListener bound in init, so
 * the loader swaps between banner and offline view. Leaving the app is reported to the mediation
 * listener.
 */
package com.talsafen.ads;

import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class AdMobYandexAdapter extends BaseCustomEventBanner
{
	BannerAdView mAdView = null;
	/**
	 * Static, so every instance uses the block id passed to the most recently constructed adapter.
	 */
	private static String mBlockId;
	private boolean mOpenLinksInApp = false;

    CustomEventBannerListener _listener = null;
	@Deprecated
	public AdMobYandexAdapter()
	{}
	
	public AdMobYandexAdapter(String blockId)
	{
		mBlockId = blockId;
		MobileAds.enableLogging(true);
	}

	/**
	 * Destroys the current banner; getBannerView builds a new one on the next request.
	 */
	@Override
	public void dismiss()
	{
		if( mAdView != null )
		{
			mAdView.destroy();
			mAdView = null;
		}
	}

	/**
	 * Returns the new, still-loading view at once; any exception yields null, which
	 * requestBannerAd reports as a failed receive. The mediation listener is taken from the base
	 * class, where requestBannerAd stored it before calling this.
	 */
	@Override
	protected View getBannerView()
	{
		super.getBannerView();

		try
		{
			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = configureAdRequest();
			mAdView = new BannerAdView( getContext() );
			mAdView.setAdSize(AdSize.BANNER_320x50);
			mAdView.setBlockId(mBlockId);

			// Set the adListener;
			mAdView.setBannerAdEventListener(mAdEventListener);

			mAdView.loadAd(adRequest);
            _listener = getAdListener();
		}
		catch( Exception e )
		{
			log("getBannerView()", e.getMessage());
			return null;
		}

		return mAdView;
	}

	private AdRequest configureAdRequest()
	{
		final AdRequest.Builder AdRequestBuilder = new AdRequest.Builder();

		return AdRequestBuilder.build();
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}
	
	BannerAdEventListener mAdEventListener = new BannerAdEventListener()
	{
		// Called when the user leaves the app after tapping the ad.
		@Override
		public void onLeftApplication()
		{
            // Reports both a leave and a click, and only when a mediation listener was captured.
            if( _listener != null )
            {
                _listener.onLeaveApplication();
                _listener.onClick();
            }
		}

		@Override
		public void onAdLoaded()
		{
			mAdResultListener.onLoadAd();
		}

		@Override
		public void onAdFailedToLoad(AdRequestError error)
		{
			mAdResultListener.onErrorAd();
		}

		@Override
		public void onReturnedToApplication()
		{}
	};
}
