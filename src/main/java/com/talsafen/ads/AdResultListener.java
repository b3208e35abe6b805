package com.talsafen.ads;

import com.google.android.gms.ads.AdView;

/**
 * Implemented by AdMobLoader. Adapters report results through it so the loader can swap the online
 * and offline banners.
 */
public interface AdResultListener
{
	public AdView getAdMobView();
	/* Если на стороне google баннер загрузился нефейлово.
	 * После этого onlane баннер принудительно был вставлен
	 * Вызывать нужно сразу после onAdLoaded*/
	public void onLoadAd();
	
	/* Если баннер не загрузился по причине любой ошибки
	 * то offlane показали принудительно
	 * Вызывать нужно сразу после onAdFailedToLoad или
	 * после определения fail для адаптеры*/
	public void onErrorAd();
}
