/*
 * Loads one Yandex native ad into a NativeAdView supplied by the caller and fills that view's
 * child widgets with the ad's assets. createAd checks the view and the ad unit id from string
 * resources, then sets up a loader whose load listener is the inner field; updateAd hides the view
 * and starts a load. On success the callback binds the ad through views found in the hosting
 * Activity and makes the view visible. On failure it only logs, so the view stays hidden.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdMedia;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.template.appearance.BannerAppearance;
import com.yandex.mobile.ads.nativeads.template.appearance.NativeTemplateAppearance;

/**
 * createAd fills all four state fields; an instance built with new leaves them null, and updateAd
 * then returns without doing anything.
 */
public class YandexNativeAd {
    private NativeAdLoader mNativeAdLoader;
    private NativeAdView mNativeAdView;
    /**
     * Must be an Activity by the time an ad loads, because bindNativeAd casts it to look up the
     * asset views.
     */
    private Context _context;
    private String mAdId;
    private static final String SAMPLE_TAG = "NativeTemplatesExample";


    private NativeAdEventListener mNativeAdEventListener = new NativeAdEventListener() {
        @Override
        public void onLeftApplication() {
        }

        @Override
        public void onReturnedToApplication() {
        }

        private void configureMediaView(final NativeAd nativeAd) {
            NativeAdMedia nativeAdMedia = nativeAd.getAdAssets().getMedia();
            if (nativeAdMedia != null) {
                float aspectRatio = nativeAdMedia.getAspectRatio();
            }
        }
    };

    // Determines behavior on load ad
    private NativeAdLoadListener mNativeAdLoadListener = new NativeAdLoadListener() {
        @Override
        public void onAdFailedToLoad(final AdRequestError error) {
            Log.d(SAMPLE_TAG, error.getDescription());
        }

        @Override
        public void onAdLoaded(final NativeAd nativeAd) {
            // Binding runs in the outer instance, which owns the view and the context.
            YandexNativeAd.this.bindNativeAd(nativeAd);
        }
    };

    // Binds the loaded ad to the views and shows it
    private void bindNativeAd(final NativeAd nativeAd) {

        // Each asset view is looked up in the Activity's whole layout, not inside mNativeAdView,
        // so these ids must be unique on the screen; an id that is absent yields null for that
        // slot.
        final NativeAdViewBinder nativeAdViewBinder =
                new NativeAdViewBinder.Builder(mNativeAdView)
                        .setAgeView((TextView) ((Activity) _context).findViewById(R.id.age))
                        .setBodyView((TextView) ((Activity) _context).findViewById(R.id.body))
                        .setCallToActionView(
                                (Button) ((Activity) _context).findViewById(R.id.call_to_action))
                        .setDomainView((TextView) ((Activity) _context).findViewById(R.id.domain))
                        .setIconView(
                                (ImageView) ((Activity) _context).findViewById(R.id.icon))
                        .setMediaView((MediaView) ((Activity) _context).findViewById(R.id.media))
                        .setPriceView((TextView) ((Activity) _context).findViewById(R.id.price))
                        .setReviewCountView(
                                (TextView) ((Activity) _context).findViewById(R.id.review_count))
                        .setSponsoredView(
                                (TextView) ((Activity) _context).findViewById(R.id.sponsored))
                        .setTitleView((TextView) ((Activity) _context).findViewById(R.id.title))
                        .setWarningView((TextView) ((Activity) _context).findViewById(R.id.warning))
                        .build();
        // The view becomes visible only after binding succeeds; if the SDK rejects the binder, the
        // exception is logged and the view stays hidden from refreshNativeAd.
        try {
            nativeAd.bindNativeAd(nativeAdViewBinder);
            mNativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException exception) {
            Log.d(SAMPLE_TAG, exception.getMessage());
        }
    }

    /**
     * Returns null when there is no view to fill or the ad unit id resource is empty, so callers
     * can treat either case as no ad. adView must be a NativeAdView, or the cast throws
     * ClassCastException.
     */
    public static YandexNativeAd createAd(Context context, View adView)
    {
        if (adView == null)
            return null;
        String adId = context.getResources().getString(R.string.yandex_native_id);

        if (adId == null || adId.isEmpty())
            return null;
        YandexNativeAd ad = new YandexNativeAd();
        ad.mNativeAdView = (NativeAdView) adView;
        // Loader creation also stores the id that every later refresh requests.
        ad.createNativeAdLoader(context, adId);
        return ad;
    }

    private void createNativeAdLoader(Context context, String adId) {
        mAdId = adId;

        mNativeAdLoader = new NativeAdLoader(context);
        _context = context;

        // The load listener is attached once here and reused for every later loadAd call.
        mNativeAdLoader.setNativeAdLoadListener(mNativeAdLoadListener);
        final int primaryColor = Color.argb(255, 239, 239, 239);
        final NativeTemplateAppearance nativeTemplateAppearance =
                new NativeTemplateAppearance.Builder()
                        .withBannerAppearance(new BannerAppearance.Builder()
                                .setBackgroundColor(primaryColor).build())
                        .build();

    }

    /**
     * Applies the same id check as createAd, so callers can test for an ad unit id without having
     * a view.
     */
    public static boolean isSupported(Context context)
    {
        String adId = context.getResources().getString(R.string.yandex_native_id);

        if (adId == null || adId.isEmpty())
            return false;
        return true;
    }


    private void refreshNativeAd() {
        // Hiding first keeps an old or half-bound ad off screen until the next load succeeds.
        mNativeAdView.setVisibility(View.GONE);

        // A fresh request configuration is built from the stored id on each refresh.
        final NativeAdRequestConfiguration nativeAdRequestConfiguration =
                new NativeAdRequestConfiguration.Builder(mAdId).build();

        mNativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }

    public void updateAd()
    {
        // Guards against an instance whose loader or view was never set, so the call does nothing
        // instead of throwing.
        if (mNativeAdLoader == null || mNativeAdView == null)
            return;
        refreshNativeAd();
    }
}
