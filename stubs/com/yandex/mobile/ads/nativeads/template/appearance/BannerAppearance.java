// Stand-in for the Yandex Mobile Ads SDK (not served): looks of a native template banner.
package com.yandex.mobile.ads.nativeads.template.appearance;

public final class BannerAppearance {

    private final int backgroundColor;

    private BannerAppearance(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public static final class Builder {

        private int backgroundColor;

        public Builder() {
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public BannerAppearance build() {
            return new BannerAppearance(backgroundColor);
        }
    }
}
