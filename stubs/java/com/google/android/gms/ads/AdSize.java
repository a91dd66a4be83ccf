// Stand-in for Google Mobile Ads' AdSize (the ad SDK is not served): the banner stand-in has one
// fixed size, so a(context, widthDp) only names it.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize a(Context context, int width) {
        return new AdSize();
    }
}
