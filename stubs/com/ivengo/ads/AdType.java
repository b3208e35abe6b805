// Stand-in for the iVengo ads SDK (not served): kinds of ad (the SDK's own spelling).
package com.ivengo.ads;

public enum AdType {
    BANNER_STANDART,
    BANNER_FULLSCREEN
}
