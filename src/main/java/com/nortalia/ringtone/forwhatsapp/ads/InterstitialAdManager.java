/*
 * Loads and shows one interstitial at a time for the activity it was created with. A show request
 * posts to the main thread, pauses ringtone playback and starts a three-second timer that ends the
 * ad flow through notifyAdFinished unless isShown becomes true first. Depending on the ads style
 * setting, a loaded ad is also shown immediately. Load results update AdsHelper's shared flag and
 * retry counters, and a shown ad is dropped so the next one loads in the background. After each
 * show, an optional cooldown from settings blocks further interstitials until it ends or a caller
 * passes finish.
 */
package com.nortalia.ringtone.forwhatsapp.ads;

import static com.nortalia.ringtone.forwhatsapp.AppUtils.logError;
import static com.nortalia.ringtone.forwhatsapp.AppUtils.logMessage;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nortalia.ringtone.forwhatsapp.InternetChecker;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.RingtonePlayer;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

public class InterstitialAdManager {

    private static InterstitialAdManager instance;

    private Activity activity;
    private Handler mainHandler;
    private AdManagerInterstitialAd interstitialAd;

    /**
     * Set by tryShowLoadedAd and by onAdLoaded. Once it is true, the timeout timer cancels itself
     * on its next tick and never reaches notifyAdFinished.
     */
    private boolean isShown = false;
    /**
     * Refreshed from the ads style setting before each load in updateValidationAndLoad.
     */
    private boolean admobValidate;
    /**
     * Cooldown flag. NextInterWaitTimer's constructor sets it, and it is cleared when that timer
     * finishes or by tryShowInterstitial(true).
     */
    private boolean isWaitingNextInter = false;
    private CountDownTimer loadTimeoutTimer;

    /**
     * Example: 3000 ms with 500 ms ticks checks isShown about every half second, roughly six
     * times, before onFinish closes the flow.
     */
    private long loadTimeoutMillis = 3000;
    private long tickIntervalMillis = 500;

    /**
     * The constructor assigns the static instance itself, so every create call also replaces the
     * singleton.
     */
    private InterstitialAdManager(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    /**
     * Full-ads mode is switched on before showing. If show throws, the ad is dropped and false is
     * returned so that tryShowLoadedAd can react.
     */
    private boolean showLoadedAd() {
        if (isInterstitialLoaded()) {
            try {
                MainApplication.getInstance().setFullAdsMode(true);
                interstitialAd.show(activity);
                return true;
            } catch (Exception e) {
                interstitialAd = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Builds an instance only when none exists and the application object is available. Otherwise
     * it returns the current instance, which may be null.
     */
    public static InterstitialAdManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = InterstitialAdManager.create(activity);
                }
            }
        }
        return instance;
    }

    private void loadInterstitial() {
        try {
            // A unit id from settings wins; a null or empty value falls back to the bundled
            // resource id.
            String adUnit = SettingsManager.getInstance().getString("inter_unit_id");
            if (TextUtils.isEmpty(adUnit))
                adUnit = activity.getString(R.string.admod_ad_inter_unit_id);
            // Marked before the request starts, and cleared by both load callbacks.
            AdsHelper.isInterLoading = true;
            AdManagerInterstitialAd.load(activity, adUnit, AdsHelper.buildAdRequest(), new AdManagerInterstitialAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    logMessage("Interstitial onAdFailedToLoad");
                    AdsHelper.isInterLoading = false;
                    AdsHelper.onInterstitialLoadFailed();
                }

                @Override
                public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    logMessage("Interstitial onAdLoaded ");
                    AdsHelper.isInterLoading = false;
                    // A loaded interstitial also gives the rewarded ad another chance to load.
                    AdsHelper.retryRewardedLoad();
                    InterstitialAdManager.this.interstitialAd = interstitialAd;
                    InterstitialAdManager.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            logMessage("onAdDismissedFullScreenContent");
                            notifyAdFinished();
                            MainApplication.getInstance().setFullAdsMode(false);
                            SettingsManager.getInstance().setBoolean("showAppOpenAds", false);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            notifyAdFinished();
                            MainApplication.getInstance().setFullAdsMode(false);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            // Starts the optional cooldown and resets the retry budget. The used
                            // ad is then dropped, so loadIfNeeded sees null and requests the next
                            // one.
                            startWaitingTimer();
                            AdsHelper.interRetryCount = 0;
                            InterstitialAdManager.this.interstitialAd = null;
                            loadIfNeeded();
                        }
                    });
                    // Marks the ad as ready, so a running timeout timer cancels itself on its next
                    // tick.
                    InterstitialAdManager.this.isShown = true;
                }


            });
        } catch (Exception e) {
            logError(e, "error: ");
        }
    }

    /**
     * Runs on the main thread through tryShowInterstitial. The timer must exist before
     * tryShowLoadedAd runs, because that method may cancel it.
     */
    private void startLoadWithTimeout() {
        try {
            RingtonePlayer.getInstance().pause();
            isShown = false;
            loadTimeoutTimer = new LoadTimeoutTimer(loadTimeoutMillis, tickIntervalMillis).start();
            if (SettingsManager.getInstance().isAdsStyleEnabled()) tryShowLoadedAd();
        } catch (Exception e) {
            logError(e, "error: ");
        }

    }

    public static InterstitialAdManager create(Activity activity) {
        return new InterstitialAdManager(activity);
    }

    /**
     * Requests a new interstitial only when none is held; any exception drops the held ad.
     */
    private void loadIfNeeded() {
        try {
            if (interstitialAd == null) {
                loadInterstitial();
            }
        } catch (Exception e) {
            logError(e, "requestAdmobInterstitialAd ");
            interstitialAd = null;
        }
    }

    /**
     * Ends the ad flow. It is called on dismissal, on a failed show, on a skipped request and on
     * timeout.
     */
    private void notifyAdFinished() {
        try {
            MainApplication.getInstance().sendCloseDetailBroadcast();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Synchronized on this instance together with tryShowInterstitial.
     */
    private synchronized void tryShowLoadedAd() {
        isShown = showLoadedAd();
        // In admob_validate mode a failed show leaves the closing to the timeout timer; otherwise
        // the flow closes now and the timer is cancelled so it does not close it again.
        if (!isShown && !admobValidate) {
            loadTimeoutTimer.cancel();
            notifyAdFinished();
        }
    }

    /**
     * The cooldown length comes from settings in seconds, and 0 or a negative value disables it.
     * Example: 30 gives a 30,000 ms timer with 3,000 ms ticks.
     */
    public void startWaitingTimer() {
        long timeToWaiting = SettingsManager.getInstance().getLong("waitingShowNextInter", 0L);
        logMessage(">>>>>>>timeToWaiting: " + timeToWaiting);
        if (timeToWaiting > 0) {
            new NextInterWaitTimer(timeToWaiting * 1000, timeToWaiting * 100).start();
        }
    }

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }


    // ===================PUBLIC METHODS===================

    public void updateValidationAndLoad() {
        // A case-insensitive match on the ads style sets admobValidate before loading.
        admobValidate = "admob_validate".equalsIgnoreCase(SettingsManager.getInstance().getAdsStyle());
        loadIfNeeded();
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    public void release() {
        interstitialAd = null;
        mainHandler = null;
        activity = null;
        instance = null;
    }

    /**
     * Returns false and ends the flow at once during a cooldown, when interstitials are not
     * supported, or when offline. Otherwise it returns true after posting the show attempt, whose
     * outcome arrives later. finish clears the cooldown first, so the check can pass.
     */
    public synchronized boolean tryShowInterstitial(boolean finish) {
        if (finish)
            isWaitingNextInter = false;
        if (isWaitingNextInter || !SettingsManager.getInstance().isInterSupported() || !InternetChecker.isOnline(activity)) {
            notifyAdFinished();
            return false;
        } else {
            getMainHandler().post(() -> startLoadWithTimeout());
            return true;
        }
    }

    // ===================INNER CLASSES===================

    private class LoadTimeoutTimer extends CountDownTimer {

        public LoadTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isShown) {
                cancel();
            }
        }

        @Override
        public void onFinish() {
            notifyAdFinished();
        }
    }

    /**
     * Constructing this timer sets the cooldown flag immediately, before start is called.
     */
    private class NextInterWaitTimer extends CountDownTimer {
        public NextInterWaitTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            isWaitingNextInter = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            isWaitingNextInter = false;
        }
    }
}
