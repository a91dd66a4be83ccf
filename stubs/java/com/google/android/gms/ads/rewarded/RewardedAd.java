// Stand-in for Google Mobile Ads' RewardedAd (the ad SDK is not served).
// Every load succeeds, reported on the main looper; show(activity, listener) reports shown, grants
// the reward, then reports dismissed, through the callbacks the caller set and passed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdManagerAdRequest request, RewardedAdLoadCallback loadCallback) {
        // The context, ad unit id and request are ignored.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> { if (callback != null) callback.onAdShowedFullScreenContent(); });
        main.post(() -> rewardListener.onUserEarnedReward(new RewardItem()));
        main.post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
    }
}
