// Stand-in for Google Mobile Ads' VideoController (the ad SDK is not served): the placeholder
// native ad has no video, so hasVideoContent() is false and no video callback ever comes.
package com.google.android.gms.ads;

public class VideoController {

    public boolean hasVideoContent() {
        // Always false; the SDK reports video ads.
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
