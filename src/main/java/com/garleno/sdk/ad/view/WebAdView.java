package com.garleno.sdk.ad.view;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garleno.sdk.ad.model.AdItemBase;
import com.garleno.sdk.ad.model.ClickTracker;
import com.garleno.sdk.ad.model.WebAdItem;
import com.garleno.sdk.card.listener.CardListener;
import com.garleno.sdk.internal.AssetResolver;
import com.garleno.sdk.internal.InternalEventListener;
import com.garleno.sdk.state.StateListener;
import com.garleno.sdk.util.UrlUtils;

public class WebAdView extends RelativeLayout implements AdView2<WebAdItem, CardListener> {

    private Uri contentUri;
    private WebView webView;
    private CardListener listener;
    private AssetResolver assetResolver;
    private AdItemBase adItem;
    private boolean clickPending;

    protected WebAdView() {
        super(null);
    }

    private void initView() {
    }

    private void sendPendingClick() {
        // Cleared first so that a later attach does not send the same click again.
        clickPending = false;
        final ClickTracker tracker = ((WebAdItem) adItem).getClickTracker();
        if (tracker != null) {
            tracker.setUrl(UrlUtils.buildClickUrl(getContext()).toString());
            throw null;
        }
    }

    @Override
    public void show() {
        webView.setVisibility(VISIBLE);
    }

    @Override
    public void refresh() {
        initView();
    }

    @Override
    public void load() {
        // Uses the resolved asset URI when the resolver returns one. Otherwise the URI from
        // setAdItem() stays, so setAdItem() must run before load().
        Uri assetUri = null;
        if (assetResolver != null) {
            assetUri = assetResolver.resolve(contentUri.toString());
            if (assetUri != null) {
                contentUri = assetUri;
            }
        }
        // The WebView stays hidden while the page loads. show() makes it visible.
        webView.setVisibility(INVISIBLE);
        webView.loadUrl(contentUri.toString());
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void setAdItem(WebAdItem adItem) {
        this.adItem = adItem;
        // A null item leaves the previous content URI in place.
        if (adItem != null) {
            contentUri = Uri.parse(adItem.getUrl());
        }
    }

    @Override
    public void setAssetResolver(AssetResolver assetResolver) {
        this.assetResolver = assetResolver;
    }

    @Override
    public void setInternalEventListener(InternalEventListener internalEventListener) {

    }

    @Override
    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStateListener(StateListener stateListener) {

    }

    @Override
    public WebAdView getView() {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so the listener gets onCardShow again after each detach and
        // reattach.
        if (listener != null) {
            listener.onCardShow(null);
        }
        if (webView != null) {
            // A pending click is sent before initView() runs, and only once a WebView exists.
            if (clickPending) {
                sendPendingClick();
            }
            initView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
