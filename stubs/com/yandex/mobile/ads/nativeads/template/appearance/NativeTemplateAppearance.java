// Stand-in for the Yandex Mobile Ads SDK (not served): looks of a native ad template.
package com.yandex.mobile.ads.nativeads.template.appearance;

public final class NativeTemplateAppearance {

    private final BannerAppearance bannerAppearance;

    private NativeTemplateAppearance(BannerAppearance bannerAppearance) {
        this.bannerAppearance = bannerAppearance;
    }

    public static final class Builder {

        private BannerAppearance bannerAppearance;

        public Builder() {
        }

        public Builder withBannerAppearance(BannerAppearance appearance) {
            bannerAppearance = appearance;
            return this;
        }

        public NativeTemplateAppearance build() {
            return new NativeTemplateAppearance(bannerAppearance);
        }
    }
}
