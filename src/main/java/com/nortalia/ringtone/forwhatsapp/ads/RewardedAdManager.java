/*
 * Loads and shows a single rewarded ad on a context and forwards its events to one optional
 * RewardedAdCallback. A successful load stores the ad and notifies the callback. A failure clears
 * the ad and hands control to AdsHelper's retry chain, which calls notifyRewardLoadFailed once
 * retries run out. Showing consumes the stored ad, resets AdsHelper's rewarded retry count and
 * starts loading the next ad straight away.
 */
package com.nortalia.ringtone.forwhatsapp.ads;

import static com.nortalia.ringtone.forwhatsapp.AppUtils.logError;
import static com.nortalia.ringtone.forwhatsapp.AppUtils.logMessage;

import android.app.Activity;
import android.content.Context;

import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdManager {
    private final Context context;
    /**
     * Single listener slot: setCallback replaces any earlier callback, and null turns forwarding
     * off.
     */
    private RewardedAdCallback rewardCallback;
    private RewardedAd rewardedAd;

    /**
     * Shared by every show, so the reward reaches whichever callback is set when the reward is
     * earned.
     */
    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            if (rewardCallback != null) {
                rewardCallback.onRewardEarned(rewardItem);
            }
        }
    };

    public RewardedAdManager(Context context) {
        this.context = context;
    }

    public void notifyRewardLoadFailed() {
        if (rewardCallback != null) {
            rewardCallback.onRewardLoadFailedCallback();
        }
    }

    // ===================PUBLIC METHODS===================

    public boolean isLoaded() {
        return rewardedAd != null;
    }


    public void clearAd() {
        rewardedAd = null;
    }

    public void loadAd() {
        // With no context, nothing is requested and no callback fires.
        if (context == null) return;

        RewardedAd.load(
                context,
                context.getString(R.string.admod_ad_rewarded_video_unit_id),
                AdsHelper.buildAdRequest(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        rewardedAd = null;
                        logMessage(">>>>>>RewardedVideoManager onAdFailedToLoad " + adError.getMessage());
                        AdsHelper.onRewardLoadFailed();
                    }

                    @Override
                    public void onAdLoaded(RewardedAd loadedAd) {
                        super.onAdLoaded(loadedAd);
                        rewardedAd = loadedAd;
                        logMessage(">>>>>> onRewardedAdLoaded");
                        AnalyticsTracker.getInstance().logEventFull("LoadRewardedSuccess", "", "", 1);
                        // Calling getAppOpenAdManager here also counts one app open attempt in
                        // AdsHelper.
                        AdsHelper.getAppOpenAdManager();
                        if (rewardCallback != null) {
                            rewardCallback.onRewardLoaded();
                        }
                        // This callback only turns full-ads mode off on dismissal or show failure.
                        // It does not drop or reload the ad, because showAd has already done both.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                MainApplication.getInstance().setFullAdsMode(false);
                                logMessage(">>>>>>RewardedVideoManager onAdDismissedFullScreenContent");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                MainApplication.getInstance().setFullAdsMode(false);
                                logMessage(">>>>>>RewardedVideoManager onAdFailedToShowFullScreenContent");
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                logMessage(">>>>>>RewardedVideoManager onAdShowedFullScreenContent");
                            }
                        });
                    }
                });
    }

    public void setCallback(RewardedAdCallback callback) {
        this.rewardCallback = callback;
    }

    /**
     * With no ad held, it starts a load and returns false. Once an ad is held, showAppOpenAds is
     * switched off even if the reward-ads setting then blocks the show.
     */
    public boolean showAd(Activity activity) {
        if (!isLoaded()) {
            loadAd();
            return false;
        }
        SettingsManager.getInstance().setBoolean("showAppOpenAds", false);
        if (!SettingsManager.getInstance().shouldShowRewardAds() || rewardedAd == null) {
            return false;
        }
        try {
            MainApplication.getInstance().setFullAdsMode(true);
            rewardedAd.show(activity, rewardListener);
            // The ad is single-use, so it is cleared right after show and a replacement load
            // starts with a fresh retry budget.
            rewardedAd = null;
            AdsHelper.rewardRetryCount = 0;
            loadAd();
        } catch (ClassCastException e) {
            logError(e, "Error cast to Activity");
        }
        return true;
    }
}
