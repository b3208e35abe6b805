package com.garleno.sdk.ad.view;

import android.view.View;

import com.garleno.sdk.ad.model.AdItemBase;
import com.garleno.sdk.card.CardBase;
import com.garleno.sdk.internal.AssetResolver;
import com.garleno.sdk.internal.InternalEventListener;
import com.garleno.sdk.state.StateListener;

/**
 * The lifecycle of an ad view. T is the ad item it renders, and P is the listener it reports to.
 */
public interface AdView2<T extends AdItemBase, P extends CardBase> {

    void show();

    void refresh();

    void load();

    View getView();

    void onPause();

    void onResume();

    void onStart();

    void setAdItem(T adItem);

    void setAssetResolver(AssetResolver assetResolver);

    void setInternalEventListener(InternalEventListener internalEventListener);

    void setListener(P listener);

    void setStateListener(StateListener stateListener);
}
