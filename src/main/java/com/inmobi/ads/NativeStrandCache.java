/*
 * Keeps a per-Activity cache of native strand ad data models, filled from ads stored on disk and
 * from network fetches, and hands them to the strand UI one at a time. Callers get a cache with
 * getInstance, build a StrandRequest with createRequest, then call startRequest, getAd,
 * stopCaching and release. Each started request owns a list of NativeV2DataModel in
 * dataModelsByRequest and may have a weakly held RequestListener. The nested State enum decides
 * what lifecycle calls and events do, moving the cache between STOPPED, STARTED, PAUSED and
 * DESTROYED. Ad unit load results, focus changes and connectivity broadcasts arrive through the
 * implemented listeners and are passed on to the current state, which fetches, retries on the
 * main-thread handler, or pauses. On release, the models still cached are written back to AdStore
 * on a background thread.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.commons.core.utilities.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance per Activity. Lifecycle calls and events are delegated to the current
 * State, so the instance mostly holds the shared fields that the State constants read and write.
 */
final class NativeStrandCache implements AdUnit.AdUnitListener,
        com.inmobi.commons.core.utilities.FocusChangeObserver.FocusChangeListener,
        com.inmobi.commons.core.utilities.SystemBroadcastObserver.BroadcastListener {
    private static final String logTag = "u";

    /**
     * Keys are held weakly, so an entry can go away once its Activity is garbage collected.
     */
    private static final Map<Activity, NativeStrandCache> instances = new WeakHashMap<>();

    /**
     * Held weakly so the cache does not pin the Activity; get() can return null after collection,
     * and that value is passed to StrandAdUnit in createRequest.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Bound to the main looper. It runs the replenish tasks queued by scheduleRetry and the ad
     * unit destroy queued by release, and resetRetryState clears everything queued on it.
     */
    private final Handler handler;
    /**
     * Set only inside the State.enter implementations; the constructors put it in STOPPED before
     * any observer is registered, so later callbacks find a non-null state.
     */
    private State state;
    /**
     * Last known focus and connectivity. STOPPED.start and the PAUSED handlers read them to decide
     * whether STARTED may be entered, and STARTED.enter uses networkAvailable to choose between
     * fetching and reporting ready.
     */
    private boolean inFocus;
    private boolean networkAvailable;
    /**
     * Counts consecutive failed loads for the whole cache, not per request. It is reset by a valid
     * response, by scheduleReplenish and by resetRetryState, and reaching 10 stops the retries.
     */
    private int retryCount;

    /**
     * onCacheReady fires from pollAd when a container was built; onRequestComplete fires after the
     * disk load, after a response, or with false once the retries are used up.
     */
    interface RequestListener {
        void onCacheReady();

        void onRequestComplete(boolean success, InMobiAdRequestStatus status);
    }

    /**
     * equals and hashCode are not overridden, so both maps key on identity and callers must pass
     * back the exact instance returned by createRequest.
     */
    static final class StrandRequest {
        final int index;
        final long id;
        final StrandAdUnit adUnit;

        StrandRequest(int index, long id, StrandAdUnit adUnit) {
            this.index = index;
            this.id = id;
            this.adUnit = adUnit;
        }
    }

    /**
     * Keys keep insertion order, so lookups by ad unit scan the oldest request first. The
     * synchronized wrapper locks on the map itself; pollAd locks each request's list instead.
     */
    private final Map<StrandRequest, List<NativeV2DataModel>> dataModelsByRequest =
            Collections.synchronizedMap(new LinkedHashMap<StrandRequest, List<NativeV2DataModel>>());
    /**
     * Values are weak references, so a listener the caller drops is skipped when notified. Only
     * requests created with a listener appear here, and release destroys the cache when this map
     * becomes empty.
     */
    private final Map<StrandRequest, WeakReference<RequestListener>> listeners =
            new HashMap<>();

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException. Like
     * the other constructor, it starts in STOPPED and registers for focus and connectivity events,
     * which only DESTROYED.enter unregisters.
     */
    @Deprecated
    private NativeStrandCache(Context context) {
        activityRef = new WeakReference<>((Activity) context);
        handler = new Handler(context.getMainLooper());
        networkAvailable = com.inmobi.commons.core.utilities.NetworkUtils.isNetworkAvailable();
        inFocus = true;
        retryCount = 0;
        // Entering STOPPED also runs resetRetryState, which has nothing to clear on a new handler.
        State.STOPPED.enter(this, null);

        registerListeners();
    }

    private NativeStrandCache(Activity activity) {
        activityRef = new WeakReference<>(activity);
        handler = new Handler(activity.getMainLooper());
        networkAvailable = com.inmobi.commons.core.utilities.NetworkUtils.isNetworkAvailable();
        inFocus = true;
        retryCount = 0;
        State.STOPPED.enter(this, null);

        registerListeners();
    }

    private void registerListeners() {
        com.inmobi.commons.core.utilities.FocusChangeObserver.getInstance().addListener(this);
        com.inmobi.commons.core.utilities.SystemBroadcastObserver.getInstance().addListener("android.net.conn.CONNECTIVITY_CHANGE", this);
    }

    private void unregisterListeners() {
        com.inmobi.commons.core.utilities.FocusChangeObserver.getInstance().removeListener(this);
        com.inmobi.commons.core.utilities.SystemBroadcastObserver.getInstance().removeListener(this, "android.net.conn.CONNECTIVITY_CHANGE");
    }

    /**
     * Returns the cached instance unless it is absent or DESTROYED; in that case a new cache
     * replaces the map entry for the same Activity, so the old instance is no longer handed out.
     */
    public static NativeStrandCache getInstance(Context context) {
        NativeStrandCache result = instances.get(context);
        if (result == null || result.state == State.DESTROYED) {
            result = new NativeStrandCache(context);
            instances.put((Activity) context, result);
        }
        return result;
    }

    public static NativeStrandCache getInstance(Activity activity) {
        NativeStrandCache result = instances.get(activity);
        if (result == null || result.state == State.DESTROYED) {
            result = new NativeStrandCache(activity);
            instances.put(activity, result);
        }
        return result;
    }

    /**
     * Copies the fixed content positions into an array for the ad unit; for example, positions {2,
     * 7} become Integer[]{2, 7}, and no positions give a zero-length array. The returned request
     * has no model list until startRequest is called.
     */
    public StrandRequest createRequest(int strandId,
                                       long placementId,
                                       InMobiStrandPositioning.InMobiClientPositioning clientPositioning,
                                       RequestListener listener) {
        Integer[] fixedContentIndices;
        int size = clientPositioning.getFixedPositions().size();

        if (size == 0) {
            fixedContentIndices = new Integer[0];
        } else {
            fixedContentIndices = new Integer[size];
            clientPositioning.getFixedPositions().toArray(fixedContentIndices);
        }

        StrandAdUnit adUnit = new StrandAdUnit(activityRef.get(), placementId, fixedContentIndices, this);
        StrandRequest strandRequest = new StrandRequest(strandId, placementId, adUnit);

        // Requests without a listener are not tracked here, so they never keep the cache alive in
        // release's emptiness check.
        if (listener != null) {
            listeners.put(strandRequest, new WeakReference<>(listener));
        }

        return strandRequest;
    }

    /**
     * The list must be in the map before state.start, because STARTED.enter's background thread
     * and later ad responses look it up. Calling this again on the same request replaces the list
     * and drops its cached models. In PAUSED, start only logs, so nothing is loaded until the
     * state changes.
     */
    public void startRequest(StrandRequest request) {
        List<NativeV2DataModel> models = new LinkedList<>();
        dataModelsByRequest.put(request, models);
        state.start(this, request);
    }

    /**
     * The keywords also select stored ads in STARTED.enter and tag the ads saved by release, so
     * setting them before startRequest changes which disk ads are read.
     */
    public void setContent(StrandRequest request, String adContent) {
        request.adUnit.setKeywords(adContent);
    }

    /**
     * STOPPED and DESTROYED return null; STARTED and PAUSED serve the oldest cached model.
     */
    public NativeAdContainer getAd(StrandRequest request) {
        return state.pollAd(this, request);
    }

    public void setExtras(StrandRequest request, Map<String, String> extras) {
        request.adUnit.setExtras(extras);
    }

    /**
     * From STARTED or PAUSED this moves to STOPPED and cancels queued retries; the cached models
     * stay in place until release.
     */
    public void stopCaching(StrandRequest request) {
        state.stop(this, request);
    }

    /**
     * Detaches the request, turns its remaining models back into CachedAd records for disk, and
     * destroys its ad unit after the save.
     */
    public void release(StrandRequest request) {
        final StrandAdUnit adUnit = request.adUnit;
        List<NativeV2DataModel> removedModels = dataModelsByRequest.remove(request);
        // remove returns null for a request that was never started; the empty list keeps the loop
        // and clear below harmless.
        final List<NativeV2DataModel> dataModels = removedModels != null ? removedModels : new LinkedList<NativeV2DataModel>();
        listeners.remove(request);
        final List<CachedAd> ads = new ArrayList<>();

        // Locks the list the same way pollAd and onAdResponse do, so a model is not added or
        // served while it is being converted.
        synchronized (dataModels) {
            for (NativeV2DataModel dataModel : dataModels) {
                JSONObject adResponse = new JSONObject();

                try {
                    // Wraps the raw model JSON as a string under pubContent, the same shape
                    // STARTED.enter parses, so a saved model can be rebuilt on the next start.
                    adResponse.put("markupType", "json");
                    adResponse.put("pubContent", dataModel.getRawJson().toString());

                    CachedAd ad = CachedAd.Factory.create(adResponse,
                            adUnit.getPlacementId(),
                            adUnit.getAdType(),
                            adUnit.getKeywords(),
                            adUnit.getRequestId(),
                            adUnit.getImpressionId());

                    // The factory can return null, and such ads are skipped; a model that fails
                    // JSON building is skipped too.
                    if (ad != null) {
                        ads.add(ad);
                    }
                } catch (JSONException e) {
                    // Ignore
                }
            }
        }

        dataModels.clear();

        // Disk writes run off the calling thread; the ads list was built above, so the thread
        // reads nothing from the removed map entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // saveAds receives the maximum cache size configured for this ad type.
                    AdStore.getInstance().saveAds(ads, adUnit.getAdConfig().getCacheConfig(adUnit.getAdType()).getMaxCacheSize(), adUnit.getAdType());

                    if (ads.size() > 0) {
                        Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Stored " + ads.size() + " data model(s) to disk");
                    }

                    ads.clear();

                    // The ad unit is destroyed on the main thread only after the save, because the
                    // save still reads its config and ad type.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adUnit.destroy();
                        }
                    });
                } catch(Exception exception) {
                	try {
                    	Map<String, String> params = new HashMap<>();
                    	params.put("type","GenericException");
                    	params.put("message",exception.getMessage()+"");
                    	com.inmobi.commons.core.telemetry.TelemetryComponent.getInstance().submitEvent("ads", "ExceptionCaught", params);
                    } catch(Exception e){
                    	Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Error in submitting telemetry event : (" + exception.getMessage() + ")");
                    }
                    Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, exception.getMessage());
                }
            }
        }).start();

        // For example, with two requests that have listeners, the first release leaves one entry
        // and nothing happens, while the second empties the map and moves STARTED, PAUSED or
        // STOPPED to DESTROYED.
        if (listeners.isEmpty()) {
            state.destroy(this, request);
        }
    }

    public AdConfig.StrandsConfig getPlacementConfig(StrandRequest request) {
        final StrandAdUnit adUnit = request.adUnit;
        return adUnit.getAdConfig().getStrandsConfig();
    }

    /**
     * Routes a loaded response to the request that owns this ad unit.
     */
    @Override
    public void onAdLoadSucceeded(AdUnit adUnit) {
        // For other ad types the call passes null arguments; STARTED returns at once on a null
        // request and the other states only log, so nothing is retried.
        if (!"inlban".equals(adUnit.getAdType())) {
            state.handleAdLoadFailed(this, null, null, null);
            return;
        }

        try {
            // release destroys the ad unit, so a response for a released request is dropped here.
            if (((StrandAdUnit) adUnit).isDestroyed()) {
                return;
            }
            // Markup that is not valid JSON takes the same null-argument failure path as a wrong
            // ad type.
            JSONObject response = new JSONObject(adUnit.getResponseMarkup());

            StrandRequest request = null;
            // Scans the requests in insertion order for the one whose ad unit matches; a request
            // already released is no longer present, so its late response is ignored.
            for (StrandRequest strandRequest : dataModelsByRequest.keySet()) {
                if (strandRequest.adUnit.equals(adUnit)) {
                    request = strandRequest;
                    break;
                }
            }

            if (request != null) {
                state.onAdResponse(this, request, adUnit, response);
            }
        } catch (JSONException e) {
            state.handleAdLoadFailed(this, null, null, null);
        }
    }

    @Override
    public void onAdLoadFailed(AdUnit adUnit, InMobiAdRequestStatus status) {
        if (!"inlban".equals(adUnit.getAdType())) {
            return;
        }

        try {
            if (((StrandAdUnit) adUnit).isDestroyed()) {
                return;
            }
            StrandRequest request = null;
            for (StrandRequest strandRequest : dataModelsByRequest.keySet()) {
                if (strandRequest.adUnit.equals(adUnit)) {
                    request = strandRequest;
                    break;
                }
            }

            if (request != null) {
                // Passes the real request and status, so STARTED counts it toward the retry limit.
                state.handleAdLoadFailed(this, request, adUnit, status);
            }
        } catch (Exception exception) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "SDK encountered unexpected error in handling the onAdLoadFailed event; " + exception.getMessage());
        }
    }

    @Override
    public void onFocusChanged(boolean isInFocus) {
        // The field is updated before dispatch so PAUSED.onFocusChanged and later checks of
        // inFocus see the new value.
        inFocus = isInFocus;
        try {
            state.onFocusChanged(this, isInFocus);
        } catch(Exception exception) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Encountered unexpected error in the onFocusChanged handler: " + exception.getMessage());
            Logger.log(Logger.InternalLogLevel.DEBUG, "InMobi Native Strands","SDK encountered an unexpected error");
        }
    }

    @Override
    public void onNetworkChanged(boolean isConnected) {
        // Updated before dispatch, for the same reason as inFocus in onFocusChanged.
        networkAvailable = isConnected;
        state.onConnectivityChanged(this, isConnected);
    }

    /**
     * Called on entering PAUSED, STOPPED and DESTROYED. It removes every task queued on
     * cache.handler, including pending scheduleRetry runs, and restarts the failure count at zero.
     */
    void resetRetryState() {
        handler.removeCallbacksAndMessages(null);
        retryCount = 0;
    }

    /**
     * A fixed 20000 ms between retries after a failed load.
     */
    private long getRetryDelay() {
        return 20 * 1000L;
    }

    /**
     * Each constant overrides only the events it handles; the base methods either do nothing,
     * return null, or log that the transition is not allowed.
     */
    private enum State {
        /**
         * The only state that reads disk, fetches and retries.
         */
        STARTED("Started") {
            @Override
            void onStateEntered(final NativeStrandCache cache) {

            }
            @Override
            void enter(final NativeStrandCache cache, final StrandRequest request) {
                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Entering state:" + this);

                cache.state = STARTED;
                if(request == null)
                	return;
                final StrandAdUnit adUnit = request.adUnit;

                // Disk access runs on a background thread; results return to the main looper
                // through scheduleReplenish or notifyListenerReady.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expired ads are removed first so they are not read back below; the
                            // number removed is reported as telemetry when it is above zero.
                            final int expiredCount = AdStore.getInstance().removeExpiredAds(adUnit.getAdType(), adUnit.getAdConfig().getCacheConfig(adUnit.getAdType()).getTimeToLive());
                            if (expiredCount > 0) {
                                Map<String,Object> refTagParams = new HashMap<>();
                                refTagParams.put("count", expiredCount);
                                adUnit.reportTelemetryEvent("ads", "AdCacheAdExpired",refTagParams);
                            }
                            // Stored ads are matched by placement id and the ad unit's current
                            // keywords.
                            List<CachedAd> ads = AdStore.getInstance().getAds(adUnit.getPlacementId(), adUnit.getKeywords());

                            if (!ads.isEmpty()) {
                                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Read " + ads.size() + " saved data model(s) from disk");

                                List<NativeV2DataModel> dataModels = new ArrayList<>();
                                for (CachedAd ad : ads) {
                                    try {
                                        JSONObject responseJSON = new JSONObject(ad.getAdContent());
                                        // The stored pubContent string is trimmed and parsed into
                                        // a model, and models that fail isValid or parsing are
                                        // dropped.
                                        String pubContent = responseJSON.getString("pubContent").trim();
                                        NativeV2DataModel dataModel = new NativeV2DataModel(new JSONObject(pubContent), adUnit.getAdConfig().getMediaConfig(), null);

                                        if (dataModel.isValid()) {
                                            dataModels.add(dataModel);
                                        }
                                    } catch (JSONException exception) {
                                        // Ignore
                                    }
                                }

                                synchronized (cache.dataModelsByRequest.get(request)) {
                                    cache.dataModelsByRequest.get(request).addAll(dataModels);
                                }
                            }

                            // For example, with no stored ads and a network, a fetch is queued.
                            // With one stored ad, or with no ads and no network, the listener is
                            // told of success, even if the list is empty.
                            if (cache.dataModelsByRequest.get(request).isEmpty() && cache.networkAvailable) {
                                scheduleReplenish(cache, request);
                            } else {
                                notifyListenerReady(cache, request);
                            }
                        } catch(Exception exception) {
                            try {
                            	Map<String, String> params = new HashMap<>();
                            	params.put("type","GenericException");
                            	params.put("message",exception.getMessage()+"");
                            	com.inmobi.commons.core.telemetry.TelemetryComponent.getInstance().submitEvent("ads", "ExceptionCaught", params);
                            } catch(Exception e){
                            	Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Error in submitting telemetry event : (" + exception.getMessage() + ")");
                            }
                            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, exception.getMessage());
                        }
                    }
                }).start();
            }

            // Runs on the main looper through a new Handler rather than cache.handler, so
            // resetRetryState does not remove this task. The retry count starts at zero before the
            // first fetch.
            private void scheduleReplenish(final NativeStrandCache cache, final StrandRequest request) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cache.retryCount = 0;
                            replenish(cache, request);
                        }catch(Exception exception){
                            try {
                            	Map<String, String> params = new HashMap<>();
                            	params.put("type","GenericException");
                            	params.put("message",exception.getMessage()+"");
                            	com.inmobi.commons.core.telemetry.TelemetryComponent.getInstance().submitEvent("ads", "ExceptionCaught", params);
                            } catch(Exception e){
                            	Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Error in submitting telemetry event : (" + exception.getMessage() + ")");
                            }
                            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, exception.getMessage());
                        }
                    }
                });
            }

            // Reports success with NO_ERROR on the main looper; a listener that was collected or
            // never set is skipped.
            private void notifyListenerReady(final NativeStrandCache cache, final StrandRequest request) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WeakReference<RequestListener> listenerRef = cache.listeners.get(request);
                            if (listenerRef != null) {
                                RequestListener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onRequestComplete(true, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR));
                                }
                            }
                        }catch(Exception exception){
                            try {
                            	Map<String, String> params = new HashMap<>();
                            	params.put("type","GenericException");
                            	params.put("message",exception.getMessage()+"");
                            	com.inmobi.commons.core.telemetry.TelemetryComponent.getInstance().submitEvent("ads", "ExceptionCaught", params);
                            } catch(Exception e){
                            	Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Error in submitting telemetry event : (" + exception.getMessage() + ")");
                            }
                            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, exception.getMessage());
                        }
                    }
                });
            }

            // Starting again while STARTED re-enters the state and repeats the disk load for the
            // given request.
            @Override
            void start(NativeStrandCache cache, StrandRequest request) {
                STARTED.enter(cache, request);
            }

            @Override
            void stop(final NativeStrandCache cache, final StrandRequest request) {
                STOPPED.enter(cache, request);
            }

            @Override
            void destroy(NativeStrandCache cache, StrandRequest request) {
                DESTROYED.enter(cache, request);
            }

            // Losing focus moves to PAUSED, which cancels queued retries; gaining focus while
            // STARTED changes nothing.
            @Override
            void onFocusChanged(NativeStrandCache cache, boolean isInFocus) {
                if (!isInFocus) {
                    PAUSED.enter(cache, null);
                    Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "App went to background; stopping cache replenish handler");
                }
            }

            @Override
            NativeAdContainer pollAd(final NativeStrandCache cache, final StrandRequest request) {
                final NativeAdContainer[] ad = {null};
                if(request == null)
                    return ad[0];
                final StrandAdUnit adUnit = request.adUnit;
                // Without a context nothing is served, but a replenish is still queued below.
                if (adUnit.getContext() != null && cache.dataModelsByRequest.get(request).size() > 0) {
                    synchronized (cache.dataModelsByRequest.get(request)) {
                        Iterator<NativeV2DataModel> iterator = cache.dataModelsByRequest.get(request).iterator();
                        while (iterator.hasNext()) {
                            NativeV2DataModel dataModel = iterator.next();
                            ad[0] = NativeAdContainer.Factory.create(adUnit.getContext(),
                                    new AdContainer.RenderingProperties(AdContainer.RenderingProperties.PlacementType.PLACEMENT_TYPE_INLINE),
                                    dataModel,
                                    adUnit.getRequestId(),
                                    adUnit.getImpressionId(),
                                    adUnit.getTrackingConfig() == null ? false : adUnit.getTrackingConfig().isEnabled(),
                                    adUnit.getTrackingConfig() == null ? null : adUnit.getTrackingConfig().getSettings(),
                                    adUnit.getTrackingConfig() == null ? null : adUnit.getTrackingConfig().getParams(dataModel.getTrackingData().toString()));

                            if (ad[0] == null) {
                                adUnit.reportEvent("DataModelValidationFailed");
                            } else {
                                adUnit.setAdContainer(ad[0]);

                                WeakReference<RequestListener> listenerRef = cache.listeners.get(request);
                                if (listenerRef != null) {
                                    RequestListener listener = listenerRef.get();
                                    if (listener != null) {
                                        listener.onCacheReady();
                                    }
                                }
                            }

                            iterator.remove();
                            break;
                        }
                    }
                }

                // isRetry is false, so this is queued regardless of the retry count.
                scheduleRetry(cache, request, 0, false);
                return ad[0];
            }

            @Override
            void onAdResponse(final NativeStrandCache cache, final StrandRequest request, final AdUnit adUnit, final JSONObject responseJSON) {
                if(request == null || adUnit == null || responseJSON == null){
                    return;
                }
                new Thread(new Runnable() {
                    final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void run() {
                        NativeV2DataModel dataModel = new NativeV2DataModel(responseJSON, adUnit.getAdConfig().getMediaConfig(), null);

                        if (dataModel.isValid()) {
                            List<NativeV2DataModel> cachedModels = cache.dataModelsByRequest.get(request);
                            // The list is gone if the request was released while the response was
                            // in flight; the model is then discarded.
                            if(cachedModels == null){
                                return;
                            }

                            List<VideoAsset> videos = (List<VideoAsset>) (List) dataModel.getAssetsOfType(NativeV2Asset.AssetType.ASSET_TYPE_VIDEO);

                            // Each video asset is given the location recorded by AssetCache for
                            // its URL.
                            for (VideoAsset video : videos) {
                                String url = video.getMediaData().getUrl();
                                CachedAsset vd = AssetCache.getInstance().getAsset(url);
                                video.getMediaData().setLocation(vd.getLocation());
                            }

                            synchronized (cachedModels) {
                                cachedModels.add(dataModel);
                            }

                            // A valid response ends a run of failures, so the next failure counts
                            // from one.
                            cache.retryCount = 0;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WeakReference<RequestListener> listenerRef = cache.listeners.get(request);
                                    if (listenerRef != null) {
                                        RequestListener listener = listenerRef.get();
                                        if (listener != null) {
                                            listener.onRequestComplete(true, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR));
                                        }
                                    }
                                }
                            });
                        } else {
                            // An invalid model is not stored, yet the listener still gets success
                            // with NO_ERROR; no retry is queued, so the next fetch waits for a
                            // later replenish.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WeakReference<RequestListener> listenerRef = cache.listeners.get(request);
                                    if (listenerRef != null) {
                                        RequestListener listener = listenerRef.get();
                                        if (listener != null) {
                                            listener.onRequestComplete(true, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR));
                                        }
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            void handleAdLoadFailed(final NativeStrandCache cache, final StrandRequest request, final AdUnit adUnit, final InMobiAdRequestStatus status) {
                if(request == null || adUnit == null)
                    return;

                cache.retryCount++;
                if (cache.retryCount >= 10) {
                    Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Exhausted retries for ad response; giving up");

                    WeakReference<RequestListener> listenerRef = cache.listeners.get(request);
                    if (listenerRef != null) {
                        RequestListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onRequestComplete(false, status);
                        }
                    }
                } else {
                    scheduleRetry(cache, request, cache.getRetryDelay(), true);
                }
            }

            @Override
            void onConnectivityChanged(NativeStrandCache cache, boolean isConnected) {
                if (!isConnected) {
                    PAUSED.enter(cache, null);
                    Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Connectivity lost; stopping cache replenish handler");
                }
            }

            @Override
            void scheduleRetry(final NativeStrandCache cache, final StrandRequest request, long delay, boolean isRetry) {
                if (isRetry && cache.retryCount >= 10) {
                    return;
                }

                cache.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cache.state.replenish(cache, request);
                        }catch(Exception exception){
                            try {
                            	Map<String, String> params = new HashMap<>();
                            	params.put("type","GenericException");
                            	params.put("message",exception.getMessage()+"");
                            	com.inmobi.commons.core.telemetry.TelemetryComponent.getInstance().submitEvent("ads", "ExceptionCaught", params);
                            } catch(Exception e){
                            	Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Error in submitting telemetry event : (" + exception.getMessage() + ")");
                            }
                            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, exception.getMessage());
                        }
                    }
                }, delay);
            }

            @Override
            void replenish(NativeStrandCache cache, final StrandRequest request) {
                if(request == null)
                    return;
                final StrandAdUnit adUnit = request.adUnit;
                if(cache.dataModelsByRequest.get(request) == null)
                    return;
                if (cache.dataModelsByRequest.get(request).isEmpty()) {
                    adUnit.fetchAd();
                } else {
                    Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Serving ad already in cache");
                    // STARTED leaves onStateEntered empty, so this branch only logs.
                    onStateEntered(cache);
                }
            }
        },

        /**
         * Does not fetch or retry, but getAd still serves models already cached.
         */
        PAUSED("Paused") {
            @Override
            void enter(NativeStrandCache cache, StrandRequest request) {
                // The request is not used; PAUSED only records the state and clears queued
                // retries.
                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Entering state:" + this);
                cache.state = PAUSED;
                cache.resetRetryState();
            }

            @Override
            void onConnectivityChanged(NativeStrandCache cache, boolean isConnected) {
                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Network available:" + isConnected);
                // Both focus and network are required; STARTED is entered with a null request,
                // which does not fetch on its own.
                if (isConnected && cache.inFocus) {
                    STARTED.enter(cache, null);
                }
            }

            @Override
            void stop(final NativeStrandCache cache, final StrandRequest request) {
                STOPPED.enter(cache, request);
            }

            @Override
            void destroy(NativeStrandCache cache, StrandRequest request) {
                DESTROYED.enter(cache, request);
            }

            @Override
            void onFocusChanged(NativeStrandCache cache, boolean isInFocus) {
                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Activity in focus:" + isInFocus);
                if (isInFocus && cache.networkAvailable) {
                    STARTED.enter(cache, null);
                }
            }

            @Override
            NativeAdContainer pollAd(NativeStrandCache cache, final StrandRequest request) {
                final NativeAdContainer[] ad = {null};
                if(request == null)
                    return ad[0];
                final StrandAdUnit adUnit = request.adUnit;
                if (adUnit.getContext() == null || cache.dataModelsByRequest.get(request).size() <= 0) {
                    return ad[0];
                }
                synchronized (cache.dataModelsByRequest.get(request)) {
                    Iterator<NativeV2DataModel> iterator = cache.dataModelsByRequest.get(request).iterator();
                    while (iterator.hasNext()) {
                        NativeV2DataModel dataModel = iterator.next();
                        ad[0] = NativeAdContainer.Factory.create(adUnit.getContext(),
                                new AdContainer.RenderingProperties(AdContainer.RenderingProperties.PlacementType.PLACEMENT_TYPE_INLINE),
                                dataModel,
                                adUnit.getRequestId(),
                                adUnit.getImpressionId(),
                                adUnit.getTrackingConfig() == null ? false : adUnit.getTrackingConfig().isEnabled(),
                                adUnit.getTrackingConfig() == null ? null : adUnit.getTrackingConfig().getSettings(),
                                adUnit.getTrackingConfig() == null ? null : adUnit.getTrackingConfig().getParams(dataModel.getTrackingData().toString()));

                        if (ad[0] == null) {
                            adUnit.reportEvent("DataModelValidationFailed");
                        } else {
                            adUnit.setAdContainer(ad[0]);

                            WeakReference<RequestListener> listenerRef = cache.listeners.get(request);
                            if (listenerRef != null) {
                                RequestListener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCacheReady();
                                }
                            }
                        }

                        iterator.remove();
                        break;
                    }
                }

                return ad[0];
            }
        },

        /**
         * The initial state. start chooses between STARTED and PAUSED, stop is not overridden and
         * only logs, and getAd returns null.
         */
        STOPPED("Stopped") {
            @Override
            void enter(NativeStrandCache cache, StrandRequest request) {
                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Entering state:" + this);
                cache.state = STOPPED;
                cache.resetRetryState();
            }

            @Override
            void start(NativeStrandCache cache, StrandRequest request) {
                // For example, starting while the Activity is out of focus goes to PAUSED, and
                // regaining focus with a network then moves to STARTED.
                if (cache.inFocus && cache.networkAvailable) {
                    STARTED.enter(cache, request);
                } else {
                    PAUSED.enter(cache, request);
                }
            }

            @Override
            void destroy(NativeStrandCache cache, StrandRequest request) {
                DESTROYED.enter(cache, request);
            }
        },

        /**
         * Every event after destroy falls to the base methods, so it only logs or returns null.
         */
        DESTROYED("Destroyed") {
            @Override
            void enter(NativeStrandCache cache, StrandRequest request) {
                Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Entering state:" + this);
                cache.state = DESTROYED;
                // DESTROYED is terminal: no override of start exists here, so a destroyed cache
                // cannot run again. getInstance replaces it with a new cache for the same Activity.
                cache.unregisterListeners();
                cache.resetRetryState();
            }
        };

        /**
         * Used by toString, so the log lines show this label rather than the constant name.
         */
        private String label;

        State(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Each implementation sets cache.state itself; this is the only place the state changes.
         */
        abstract void enter(NativeStrandCache cache, StrandRequest request);

        /**
         * STARTED.replenish calls this when cached models exist; the base and STARTED both leave
         * it empty.
         */
        void onStateEntered(NativeStrandCache cache) {
        }

        /**
         * Only STARTED overrides this, so a replenish running in any other state does nothing.
         */
        void replenish(NativeStrandCache cache, StrandRequest request) {
        }


        /**
         * Only STARTED overrides this, so other states never queue retries.
         */
        void scheduleRetry(NativeStrandCache cache, StrandRequest request, long delay, boolean isRetry) {
        }

        /**
         * The default for transitions a state does not allow: it logs and leaves the state
         * unchanged.
         */
        void start(NativeStrandCache cache, StrandRequest request) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Cannot be started from current state:" + cache.state.toString());
        }

        void stop(NativeStrandCache cache, StrandRequest request) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Cannot be stopped from current state:" + cache.state.toString());
        }

        void destroy(NativeStrandCache cache, StrandRequest request) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Cannot be destroyed from current state:" + cache.state.toString());
        }

        /**
         * STOPPED and DESTROYED keep these defaults and ignore the events; the outer class still
         * updates inFocus and networkAvailable.
         */
        void onConnectivityChanged(NativeStrandCache cache, boolean isConnected) {
        }

        void onFocusChanged(NativeStrandCache cache, boolean isInFocus) {
        }

        /**
         * PAUSED, STOPPED and DESTROYED keep this default, so a response arriving after leaving
         * STARTED is dropped without notifying the listener.
         */
        void onAdResponse(NativeStrandCache cache, StrandRequest request, AdUnit adUnit, JSONObject responseJSON) {
        }

        /**
         * Outside STARTED a failure only logs and is not counted toward the retry limit.
         */
        void handleAdLoadFailed(NativeStrandCache cache, StrandRequest request, AdUnit adUnit, InMobiAdRequestStatus status) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "AdLoad failed not handled for state:" + cache.state.toString());
        }

        /**
         * STOPPED and DESTROYED keep this default, so getAd returns null there.
         */
        NativeAdContainer pollAd(NativeStrandCache cache, StrandRequest request) {
            return  null;
        }
    }

    /**
     * The cache uses only the load results from its ad units; display, click and reward callbacks
     * are ignored.
     */
    @Override
    public void onAdInteraction(Map<Object, Object> eventMap) {
        // ignore
    }

    @Override
    public void onAdDisplayed() {
        // ignore
    }

    @Override
    public void onAdDismissed() {
        // ignore
    }

    @Override
    public void onAdWillDisplay() {
        // ignore
    }

    @Override
    public void onUserWillLeaveApplication() {
        // ignore
    }

    @Override
    public void onAdDisplayFailed() {
        // ignore
    }

    @Override
    public void onAdClicked() {
        // ignore
    }

    @Override
    public void onAdImpressed() {
        // ignore
    }

    /**
     * Load outcomes are handled through onAdLoadSucceeded and onAdLoadFailed instead.
     */
    @Override
    public void onAdFetchCompleted(AdUnit adUnit, boolean didSucceed) {
        // ignore
    }

    @Override
    public void onAdRewardActionCompleted(Map<Object, Object> eventMap) {
        // ignore
    }

}
