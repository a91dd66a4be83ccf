// Stand-in for Google Mobile Ads' VideoOptions (the ad SDK is not served): the placeholder ads
// have no video, so the options hold nothing.
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            // Ignored, unlike the SDK.
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
