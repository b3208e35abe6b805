// Stand-in for the Huawei Ads SDK (not served): a banner size in dp.
package com.huawei.hms.ads;

public final class BannerAdSize {

    public static final BannerAdSize BANNER_SIZE_320_50 = new BannerAdSize(320, 50);

    private final int width;
    private final int height;

    public BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
