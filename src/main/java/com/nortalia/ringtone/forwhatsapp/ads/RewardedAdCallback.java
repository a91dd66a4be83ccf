/*
 * Receives rewarded ad events: reward earned, ad loaded and final load failure.
 */
package com.nortalia.ringtone.forwhatsapp.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface RewardedAdCallback {
    void onRewardEarned(RewardItem rewardItem);

    void onRewardLoaded();

    void onRewardLoadFailedCallback();
}
