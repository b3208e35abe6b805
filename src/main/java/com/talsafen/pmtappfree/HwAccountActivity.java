/*
 * Runs subscription billing through the Huawei in-app purchase client for the account screen. On
 * creation or startBilling it checks that the environment is ready, then fetches the two
 * subscription products and the user's owned subscriptions, stores them, and tells the account
 * fragment billing is connected. Each failure goes through handleIapException, which either
 * launches a resolution flow whose result reconnects or shows a no-connection state. A purchase
 * starts in buySubscription and ends in onActivityResult, which reports success or failure to the
 * fragment found in the content frame.
 */
package com.talsafen.pmtappfree;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.talsafen.hwcn.R;
import com.talsafen.offlinelib.account.AccountActivityBase;
import com.talsafen.offlinelib.account.AccountFragmentBase;
import com.talsafen.offlinelib.account.InAppProduct;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class HwAccountActivity extends AccountActivityBase
{
	/**
	 * Replaced by every connectIapClient call; all later product, ownership and purchase calls go
	 * through the latest client.
	 */
	IapClient mClient;

	/**
	 * Keyed by product ID; replaced wholesale by processProducts, so it stays empty until the
	 * first successful product fetch.
	 */
	Hashtable<String, InAppProduct> mProducs = new Hashtable<String, InAppProduct>();
	/**
	 * Static, so it is shared by all instances and survives activity recreation; null until owned
	 * purchases have been fetched once.
	 */
	private static List<String> _purchaseHistoryList;

	/**
	 * Request code that marks results of resolution flows, kept apart from the purchase flow's
	 * 1234.
	 */
	private static int IAP_RESOLUTION = 6000;




	private void clearErrors()
	{
		AccountFragmentBase f = getAccoutFragment();
		if (f != null)
			f.clearErrors();
	}


	/**
	 * Errors are cleared first so a retry does not leave stale error text on screen; success
	 * continues in onConnected, failure in handleIapException.
	 */
	private void connectIapClient()
	{
		clearErrors();
		mClient = Iap.getIapClient(this);
		mClient.isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
			@Override
			public void onSuccess(IsEnvReadyResult result)
			{
				onConnected();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e)
			{
				handleIapException(e);
			}
		});
	}

	private static OwnedPurchasesReq createOwnedPurchasesReq()
	{
	    OwnedPurchasesReq req = new OwnedPurchasesReq();
	    req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
	    // A null continuation token asks for the first page of owned subscriptions; no further
	    // pages are requested.
	    req.setContinuationToken(null);
	    return req;
	}

	private ProductInfoReq createProductInfoReq()
	{
	    ProductInfoReq req = new ProductInfoReq();
	    req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
	    List<String> productIds = new ArrayList<String>();
	    productIds.add("com.talsafen.subs1");
		productIds.add("com.talsafen.subs2");
	    req.setProductIds(productIds);
	    return req;
	}

	private static PurchaseIntentReq createPurchaseIntentReq(String productId, String name)
	{
	    PurchaseIntentReq req = new PurchaseIntentReq();
	    req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
	    req.setProductId(productId);
	    req.setDeveloperPayload("test1");
	    return req;
	}

	/**
	 * Returns null when no fragment sits in the content frame; callers check for that before use.
	 */
	private AccountFragmentBase getAccoutFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		if(fm == null)
			return null;
		return  (AccountFragmentBase) fm.findFragmentById(R.id.content_frame);
	}

	/**
	 * Only an IapApiException whose status has a resolution launches a resolution screen; other
	 * exceptions, or a failed launch, end in showNoConnection.
	 */
	private void handleIapException(Exception e)
	{
		if (e instanceof IapApiException) {
			IapApiException apiException = (IapApiException) e;
			Status status = apiException.getStatus();
			if (status.hasResolution()) {
				try {
					status.startResolutionForResult(HwAccountActivity.this, IAP_RESOLUTION);
					return;
				} catch (IntentSender.SendIntentException e1) {

				}
			}
		}
		showNoConnection();
	}

	@Override
	public void buySubscription(String productStoreName)
	{
		// Without a token the purchase silently does nothing.
		JSONObject token=getPromtToken();
		if(token==null)
			return;
		String name=token.optString("user_id");
		PurchaseIntentReq req=createPurchaseIntentReq(productStoreName, name);
		mClient.createPurchaseIntent(req).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
			@Override
			public void onSuccess(PurchaseIntentResult result) {
				// 状态成功返回
				try {
					Status status=result.getStatus();
					// Launches the purchase screen; its outcome arrives in onActivityResult under
					// request code 1234.
					status.startResolutionForResult(HwAccountActivity.this, 1234);
				} catch (Exception exp) {
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
			}
		});


	}

	@Override
	protected Hashtable<String, InAppProduct> getInAppPurchases(String token, String... skuList)
	{
		// Ignores the token and SKU arguments and returns whatever the last product fetch stored.
		return mProducs;
	}

	@Override
	public boolean isOldSubscription(String checkingProductId)
	{
		// Each stored entry is a purchase-data JSON string; entries that fail to parse are
		// skipped, and the product ID match ignores case, so "COM.TALSAFEN.SUBS1" matches
		// "com.talsafen.subs1".
		boolean isOldSubs=false;
		if (_purchaseHistoryList!=null)
			for(String lastPurchase:_purchaseHistoryList)
			{
				try{
					InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(lastPurchase);
					int purchaseState = inAppPurchaseDataBean.getPurchaseState();
					String id=inAppPurchaseDataBean.getProductId();
					if (checkingProductId.equalsIgnoreCase(id)) {
						isOldSubs = true;
						break;
					}

				}
				catch (Exception e) {

				}
			}
		return isOldSubs;
	}

	@Override
	protected String getPayProvider()
	{
		return "Huawei";
	}

	@Override
			protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		connectIapClient();

		initFragment(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void startBilling()
	{
		connectIapClient();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result of the purchase screen started in buySubscription.
		if(requestCode==1234 )
		{
			FragmentManager fm = getSupportFragmentManager();
			if(fm == null)
				return;
			AccountFragmentBase accountFragment=(AccountFragmentBase) fm.findFragmentById(R.id.content_frame);
			PurchaseResultInfo purchaseResultInfo = mClient.parsePurchaseResultInfoFromIntent(data);
			int rr = purchaseResultInfo.getReturnCode();
			// Return code 0 means the purchase went through; the purchase data is then parsed, and
			// a parse error reports failure.
			if(rr==0)
			{
				try
				{
					InAppPurchaseData purchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
					if(purchaseData.isSubValid())
					{
						InAppProduct purchase=new InAppProduct();
						purchase.productId=purchaseData.getProductId();
						purchase.storeName=purchaseData.getProductName();
						purchase.payProvider =getPayProvider();
						accountFragment.onPurchaseSucceeded(purchase);

					} 
				} catch(Exception e )
				{
					accountFragment.onPurchaseFailed();

				}
			}
			else
			if (rr == 60051)
			{
				showUserSubscriptions();
				return;
			}
			else
			{
				accountFragment.onPurchaseFailed();
			}

		} else
		if(requestCode==IAP_RESOLUTION )
		{
			// A missing "returnCode" extra defaults to 1 and is treated as failure.
			int returnCode = data.getIntExtra("returnCode", 1);
			if(returnCode==0)
				connectIapClient();
			else
				showNoConnection();
		}
		else 
			super.onActivityResult(requestCode, resultCode, data);
	}

	private void showUserSubscriptions()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("pay://com.huawei.hwid.external/subscriptions").buildUpon().build());
		startActivity(intent);
	}

	@Override
	protected void onConnected()
	{
	    // Products are fetched first and owned purchases only inside its success callback, so both
	    // results are present when processProducts and onBillingConnected run.
	    mClient.obtainProductInfo(createProductInfoReq()).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
	        @Override
	        public void onSuccess(final ProductInfoResult productInfoResult) {

	    		mClient.obtainOwnedPurchases(createOwnedPurchasesReq()).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
	    			@Override
					public void onSuccess(OwnedPurchasesResult ownedPurchaseResult) {
	    				_purchaseHistoryList=ownedPurchaseResult.getInAppPurchaseDataList();
	    				processProducts(productInfoResult);

	    				FragmentManager fm = getSupportFragmentManager();
	    				if(fm == null)
	    				{
	    					showNoConnection();
	    					return;
	    				}
	    				AccountFragmentBase accountFragment=(AccountFragmentBase) fm.findFragmentById(R.id.content_frame);
	    				if(accountFragment!=null)
	    					accountFragment.onBillingConnected();
	    				else
	    					showNoConnection();
	    			}
	    		}).addOnFailureListener(new OnFailureListener() {
	    			@Override
					public void onFailure(Exception e) {
    					handleIapException(e);
	    		    }
	    		});
	        }
	    }).addOnFailureListener(new OnFailureListener() {
	        @Override
            public void onFailure(Exception e) {
	        	handleIapException(e);
	        }
	    });
	}
	/**
	 * Builds a fresh map rather than adding to the old one, so products no longer returned by the
	 * store disappear. Null trial and introductory fields become "", and the cycle count is stored
	 * as text, e.g. 3 becomes "3". Duplicate IDs keep the last entry.
	 */
	private void processProducts(ProductInfoResult productInfoResult)
	{
		mProducs=new Hashtable<String, InAppProduct>();
		Hashtable<String, InAppProduct> productsById =new Hashtable<String, InAppProduct>();
		List <ProductInfo> productInfo = productInfoResult.getProductInfoList();
		for(ProductInfo info : productInfo)
		{
			InAppProduct product=new InAppProduct();
			product.productId=info.getProductId();
			product.storeName=info.getProductName();
			product.storeDescription=info.getProductDesc();
			product.price=info.getPrice();
			product.isSubscription=true;
			product.priceAmountMicros=(int)info.getMicrosPrice();
			product.currencyIsoCode=info.getCurrency();
			product.freeTrialPeriod=(info.getSubFreeTrialPeriod()!=null)?info.getSubFreeTrialPeriod():"";
			product.subscriptionPeriod=info.getSubPeriod();
			product.introductoryPrice=(info.getSubSpecialPrice()!=null)?info.getSubSpecialPrice():"";
			product.introductoryPricePeriod=(info.getSubSpecialPeriod()!=null)?info.getSubSpecialPeriod():"";
			product.introductoryPriceCycles=Integer.toString(info.getSubSpecialPeriodCycles());
			mProducs.put(product.productId, product);
		}
	}

    private void showNoConnection()
	{
		AccountFragmentBase f = getAccoutFragment();
		if (f != null)
			f.showNoConnection();
	}

}
