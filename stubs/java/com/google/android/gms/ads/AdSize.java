// Stand-in for Google Mobile Ads' AdSize (the ad SDK is not served): the banner stand-in has one
// fixed size, so getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp) only names it.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores width; the SDK sizes by it.
        return new AdSize();
    }
}
