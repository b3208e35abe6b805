// Stand-in for the legacy Google AdMob mediation API (not served): the banner size handed to a custom event.
package com.google.ads;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
