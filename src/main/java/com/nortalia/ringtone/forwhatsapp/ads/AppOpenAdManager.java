/*
 * Keeps one app open ad loaded and shows it when the process lifecycle reports ON_CREATE. The
 * singleton registers for activity callbacks to track the last resumed BaseActivity, which the
 * show call and the full-screen callback both use. It is also its own load callback: a loaded ad
 * is stored with its load time and stays available for four hours, while a failed load goes into
 * AdsHelper's retry chain. After an ad is shown or dismissed it drops the ad and loads the next
 * one, and reset unregisters the instance and clears the singleton.
 */
package com.nortalia.ringtone.forwhatsapp.ads;

import static com.nortalia.ringtone.forwhatsapp.AppUtils.logError;
import static com.nortalia.ringtone.forwhatsapp.AppUtils.logMessage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.BaseActivity;
import com.nortalia.ringtone.forwhatsapp.BaseAdActivity;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

@SuppressLint("StaticFieldLeak")

public class AppOpenAdManager extends AppOpenAd.AppOpenAdLoadCallback implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static AppOpenAdManager instance;

    private AppOpenAd appOpenAd;

    /**
     * Set by the show callback and cleared on dismissal or reset. While true, showAd returns
     * without showing.
     */
    private boolean isShowingAd = false;

    /**
     * Last resumed activity that extends BaseActivity. It is the show target, and the callbacks
     * hide and resume its ads.
     */
    private Activity currentActivity;

    // Ads ID
    private String adUnitId;
    /**
     * Epoch milliseconds of the last successful load, compared against adExpiryMillis in
     * isAdExpired.
     */
    private long loadTime = 0;
    // App Open Ad orientation
    private int orientation;
    // App Open Ad expire time
    private long adExpiryMillis;

    /**
     * Registration happens once per instance, and reset undoes it so that a later instance is not
     * registered twice.
     */
    private AppOpenAdManager() {
        configure(MainApplication.getInstance());

        MainApplication.getInstance().registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static AppOpenAdManager getInstance() {
        if (instance == null) {
            synchronized (AppOpenAdManager.class) {
                instance = new AppOpenAdManager();
            }
        }
        return instance;
    }

    private void configure(Context context) {
        this.adUnitId = context.getString(R.string.admod_ad_app_open_ads_id);
        this.orientation = 1;
        // 4 hours
        this.adExpiryMillis = 14400000L;
    }

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {

        // Resumes ads only when the activity is a BaseAdActivity. A cast failure is logged rather
        // than thrown.
        private void resumeAdsIfNeeded() {
            if (currentActivity != null && currentActivity instanceof BaseAdActivity) {
                try {
                    ((BaseAdActivity) currentActivity).resumeAds();
                } catch (ClassCastException e) {
                    logError(e);
                }
            }
        }

        /**
         * Called when fullscreen content is dismissed.
         */
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            isShowingAd = false;
            appOpenAd = null;
            logMessage(">>>>>> onAdDismissedFullScreenContent");
            // A dismissed ad cannot be reused, so a fresh load starts right away.
            loadAd();
            if (currentActivity != null) {
                AppUtils.setAdInProgress(currentActivity, false);
                // The ad-in-progress flag is cleared at once, but the activity's ads resume one
                // second later on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(() -> resumeAdsIfNeeded(), 1000);
            }
        }

        /**
         * Called when fullscreen content failed to show.
         */
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            logMessage(">>>>>> OpenAd onAdFailedToShowFullScreenContent " + adError.getMessage());
        }

        /**
         * Called when fullscreen content is shown.
         */
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            isShowingAd = true;
            AppUtils.setAdInProgress(MainApplication.getInstance(), true);
            if (currentActivity != null) {
                ((BaseAdActivity) currentActivity).hideAds();
            }
            logMessage(">>>>>> onAdShowedFullScreenContent");
            // Dropping the shown ad lets loadAd's availability check pass, so the next ad starts
            // loading while this one is still on screen.
            appOpenAd = null;
            loadAd();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }
    };

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        logMessage("Failed to load an ad: " + loadAdError.getMessage());
        // AdsHelper either retries on this singleton or, once its counter reaches 2, schedules the
        // delayed load.
        AdsHelper.onAppOpenLoadFailed();
    }


    /**
     * An expired ad does not block the request. Results come back to this object's onAdLoaded or
     * onAdFailedToLoad.
     */
    public void loadAd() {
        // Do not load ad if there is an unused ad.
        if (isAdAvailable()) {
            return;
        }
        AppOpenAd.load(MainApplication.getInstance(), adUnitId, AdsHelper.buildAdRequest(), orientation, this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only BaseActivity screens become show targets; when any other activity resumes, the
        // previous target stays in place.
        if (activity instanceof BaseActivity) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * The process lifecycle dispatches ON_CREATE once per process, so this tries to show at
     * process start. If no ad is ready, showAd starts a load instead.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onApplicationBecameActive() {
        showAd();
    }

    @Override
    public void onAdLoaded(AppOpenAd appOpenAd) {
        super.onAdLoaded(appOpenAd);
        logMessage("AppOpenAd loaded");
        // Starts the four-hour validity window that isAdAvailable checks.
        loadTime = (new Date()).getTime();
        this.appOpenAd = appOpenAd;
        appOpenAd.setFullScreenContentCallback(fullScreenCallback);
        // A successful load also schedules AdsHelper's delayed catch-up load.
        AdsHelper.scheduleDelayedLoad();
    }

    /**
     * Drops the singleton and unregisters it from the lifecycle callbacks, so a new instance is the
     * only one registered.
     */
    public void reset() {
        MainApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        instance = null;
        appOpenAd = null;
        isShowingAd = false;
    }

    /**
     * If no unexpired ad is held, it sets the app open counter to 1 and loads. That load may then
     * get only one retry (count 2) before the final failure.
     */
    public void showAd() {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            logMessage("Can't show the ad: Already showing the ad");
            return;
        }

        if (!isAdAvailable()) {
            logMessage("Can't show the ad: Ad not available");
            AdsHelper.appOpenRetryCount = 1;
            loadAd();
            return;
        }

        appOpenAd.show(currentActivity);
    }

    /**
     * Check if ad was loaded more than n hours ago.
     */
    private boolean isAdExpired() {
        // Example: with 14,400,000 ms, an ad loaded at time t is expired when checked at t +
        // 14,400,001 ms.
        return (new Date()).getTime() - loadTime > adExpiryMillis;
    }

    /**
     * Utility method to check if ad exists and is not expired
     */
    private boolean isAdAvailable() {
        return appOpenAd != null && !isAdExpired();
    }

}
