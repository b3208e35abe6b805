// Stand-in for the InMobi SDK (not served): internal video asset of a native ad model, only so the SDK pieces in
// src/main/java/com/inmobi/ads compile.
package com.inmobi.ads;

class VideoAsset extends NativeV2Asset {

    /** Where the video comes from and where its cached copy lies. */
    static final class MediaData {

        private final String url;
        private String location;

        MediaData(String url) {
            this.url = url;
        }

        String getUrl() {
            return url;
        }

        void setLocation(String location) {
            this.location = location;
        }
    }

    private final MediaData mediaData;

    VideoAsset(String url) {
        mediaData = new MediaData(url);
    }

    MediaData getMediaData() {
        return mediaData;
    }
}
