/*
 * Adapts the shared main activity to Huawei services: it opens the Huawei account activity, places
 * a Huawei banner ad in the online ad container, turns the offline ad path off, and reports
 * analytics through HwTracker. Creation stores the sales-push flag as false before base setup,
 * initialises Huawei ads, reads the advertising ID on a background thread and switches ad requests
 * to non-personalised. It also exposes app update checking and an update dialog driven by the
 * stored upgrade info.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;
import com.huawei.hms.ads.consent.inter.Consent;
import com.huawei.hms.ads.consent.inter.ConsentUpdateListener;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.talsafen.analytics.Tracker;
import com.talsafen.hwcn.R;

import java.io.IOException;
import java.util.List;

public class HwTRRUActivity extends TRRUActivity
{

    @Override
    protected void showAccountActivity(boolean closeAfterLogin)
    {
        // Errors starting the account screen are only logged, so the caller gets no signal that it
        // failed.
        try {
            String providerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            Intent intentAccount = new Intent(getApplicationContext(), HwAccountActivity.class);
            intentAccount.putExtra("CLOSE_AFTER_LOGIN", closeAfterLogin);
            startActivityForResult(intentAccount, UPDATE_LOGIN_REQ);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	@Override
	public boolean createOfflineAd()
	{
		// Returning false reports that no offline ad was created; the offline hide and destroy
		// hooks below do nothing.
		return false;
	}

	@Override
	public void destroyOfflineAd()
	{

	}

	@Override
	public void visibleOfflineAd(boolean b)
	{

	}

    @Override
    public void createAd()
    {
        // No banner is created while isMWMode() is true.
        if(isMWMode())
            return;
        try {
            BannerView adView=new BannerView(this);
            adView.setAdId("YOUR_AD_ID");
            BannerAdSize bannerSize=BannerAdSize.BANNER_SIZE_320_50;
            adView.setBannerAdSize(bannerSize);
            AdParam adParam = new AdParam.Builder()
                    .build();

            adView.setBannerRefresh(30);
            adView.setAdListener(adListener);
            adView.loadAd(adParam);
			float scale=getResources().getDisplayMetrics().density;
            // Converts the banner's dp size to pixels with the screen density, e.g. 320x50 at
            // density 2.0 gives 640x100 pixels.
            ViewGroup.LayoutParams bannerLayoutParmans = new ViewGroup.LayoutParams((int)(bannerSize.getWidth()*scale), (int)(bannerSize.getHeight()*scale));

            ViewGroup ad =  (ViewGroup)findViewById(R.id.adOnlineParent);
            ad.addView(adView,bannerLayoutParmans);
        }catch (Exception e)
        {

        }

    }

    @Override
    public void destroyAd()
    {
        try{

            // Removing every child drops the banner added in createAd; a missing container means
            // there is nothing to remove.
            ViewGroup ad =  (ViewGroup)findViewById(R.id.adOnlineParent);
            if(ad==null)
                return;
            ad.removeAllViews();

        }catch(Exception e)
        {

        }
    }

    @Override
    public void showAd()
    {
        // Each container is shown only if the current layout contains it.
        ViewGroup adLayout = (ViewGroup) findViewById(R.id.adLayout);
        if(adLayout!=null)
            adLayout.setVisibility(View.VISIBLE);
	    ViewGroup nativeTemplate=(ViewGroup) findViewById(R.id.native_template);
		if(nativeTemplate!=null)
			nativeTemplate.setVisibility(View.VISIBLE);
    }

    private AdListener adListener = new AdListener()
    {
        @Override
        public void onAdClicked()
        {
            // Ad clicked callback.
        }

        @Override
        public void onAdClosed()
        {
            // Ad closed callback.
        }

        @Override
        public void onAdFailed(int errorCode)
        {
            // Callback after an ad fails to be loaded. Errorcode indicates the error code.
        }

        @Override
        public void onAdLeave()
        {
            // The ad leave callback.
        }

        @Override
        public void onAdOpened()
        {
            // Ad opened callback.
        }

        @Override
        public void onAdLoaded()
        {
            // Ad loaded callback.
			destroyOfflineAd();
        }
    };

    @Override
    protected void initTracker()
    {
        HwTracker tracker = new HwTracker(this);
        Tracker.init(tracker,this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	    // Committed before super.onCreate so the value is already stored when base setup runs.
	    SharedPreferences pref = getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
	    pref.edit().putBoolean("PREF_PUSH_SALES",false).commit();

	    super.onCreate(savedInstanceState);
		HwAds.init(this);
	    // The advertising ID lookup runs on its own thread; its result is discarded and I/O errors
	    // are ignored.
	    new Thread(new Runnable()
	    {
		    @Override
		    public void run()
		    {
			    getOaid(HwTRRUActivity.this);
		    }
	    }).start();

	    // Takes the current options, changes only the non-personalised setting and applies them,
	    // so later ad requests ask for non-personalised ads.
	    HwAds.setRequestOptions(HwAds.getRequestOptions().toBuilder()
			    .setNonPersonalizedAd(1)
			    .build());
    }


    private void checkConsentStatus()
    {
        Consent consentInfo = Consent.getInstance(this);
        consentInfo.requestConsentUpdate(new ConsentUpdateListener()
        {
            @Override
            public void onSuccess(ConsentStatus consentStatus, boolean isNeedConsent, List<AdProvider> adProviders)
            {

            }

            @Override
            public void onFail(String errorDescription)
            {

            }
        });
    }
    /**
     * Read by checkUpdatePop, so it must hold upgrade info before that dialog is shown.
     */
    public ApkUpgradeInfo apkUpgradeInfo;
    public void checkUpdate()
    {
        JosApps.getAppUpdateClient(this)
                .checkAppUpdate(this, new UpdateCallBack(this));
    }

    public void checkUpdatePop(boolean silentInstall)
    {
        JosApps.getAppUpdateClient(this)
                .showUpdateDialog(this, apkUpgradeInfo,silentInstall);
    }
    public static void getOaid(Context context)
    {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
        }
    }

}
