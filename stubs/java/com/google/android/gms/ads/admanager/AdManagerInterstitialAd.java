// Stand-in for Google Mobile Ads' AdManagerInterstitialAd (the ad SDK is not served).
// Every load succeeds, reported on the main looper; show(activity) reports shown, then dismissed,
// through the FullScreenContentCallback set on it.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenContentCallback;

public class AdManagerInterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback loadCallback) {
        // Always loads, unlike the SDK, which may call onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AdManagerInterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> { if (callback != null) callback.onAdShowedFullScreenContent(); });
        main.post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
    }
}
