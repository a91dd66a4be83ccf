// Stand-in for Google Mobile Ads' MediaContent (the ad SDK is not served).
package com.google.android.gms.ads;

public class MediaContent {

    public VideoController getVideoController() {
        return new VideoController();
    }
}
