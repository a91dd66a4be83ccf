// Stand-in for Google Mobile Ads' FullScreenContentCallback (the ad SDK is not served):
// b() dismissed, d() impression, e() shown, as the ad stand-ins call them.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void b() {
    }

    public void d() {
    }

    public void e() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
