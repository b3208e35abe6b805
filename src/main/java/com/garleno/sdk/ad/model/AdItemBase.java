package com.garleno.sdk.ad.model;

import com.garleno.sdk.core.model.AdSource;

import java.util.List;

/**
 * An ad model holding a source item. Each subclass builds its own tracking URL list.
 */
public abstract class AdItemBase<T extends AdSource> {

    private T item;

    public T getItem() {
        return item;
    }

    public abstract List<String> getTrackingUrls();
}
