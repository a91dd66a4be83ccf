/*
 * Coordinates the app's interstitial, rewarded, app open and native ads through static state that
 * every caller shares. Load callbacks in the manager classes report failures here. Each ad type
 * gets immediate retries while its counter stays below a limit: 2 for interstitial and app open, 3
 * for rewarded. After that the flow logs a final-failure event and moves on to another ad type.
 * When app open retries run out, after an app open ad loads, or when a native request ends, a
 * ten-second delayed task calls ensureAdsLoaded to restart interstitial retries or top up the
 * rewarded ad. Managers are created lazily, and destroyAds drops them and cancels the pending
 * task.
 */
package com.nortalia.ringtone.forwhatsapp.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdsHelper {

    /**
     * Gates scheduleDelayedLoad. The delayed task sets it to false before it runs, so no further
     * delayed load is posted while it stays false.
     */
    public static boolean autoLoadEnabled = true;


    /**
     * Interstitial retries since the last reset. Retries stop at 2, and both a shown interstitial
     * and resetAdState put the count back to 0.
     */
    public static int interRetryCount = 0;
    /**
     * Rewarded retries, capped at 3 by retryRewardedLoad. It is reset when a rewarded ad is shown,
     * and by resetAdState or ensureAdsLoaded when no rewarded ad is held.
     */
    public static int rewardRetryCount = 0;
    /**
     * Counts app open retries; getAppOpenAdManager also increments it.
     */
    public static int appOpenRetryCount = 0;
    /**
     * True while an interstitial request is in flight. InterstitialAdManager's load callbacks set
     * and clear it, and while it is true retryInterstitialLoad will not stack a second request.
     */
    public static boolean isInterLoading = false;
    // Admob
    public static InterstitialAdManager interstitialAdManager;
    /**
     * Set only when getInterstitialAdManager first creates the manager. showRewardedAd shows on
     * it, and destroyAds clears it.
     */
    public static Activity currentActivity;
    // Reward
    private static RewardedAdManager rewardedAdManager;
    /**
     * Keeps the handler of the latest delayed load so that resetAdState and destroyAds can remove
     * retryTask from it.
     */
    private static Handler retryHandler;

    /**
     * Turns auto loading off first, so any later scheduleDelayedLoad call triggered by this load
     * does not post the task again.
     */
    private static final Runnable retryTask = () -> {
        autoLoadEnabled = false;
        ensureAdsLoaded();
    };


    /**
     * Every manager builds its load request here, so the content rating rule applies to all ad
     * types alike.
     */
    public static AdManagerAdRequest buildAdRequest() {
        // The extras bundle carries the PG content rating when interstitials are not supported.
        Bundle extras = new Bundle();
        if (!SettingsManager.getInstance().isInterSupported()) {
            extras.putString("max_ad_content_rating", "PG");
        }
        return new AdManagerAdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * If no interstitial is ready, it restarts the interstitial retry cycle through resetAdState.
     * If an interstitial is ready but no rewarded ad is held, it clears the rewarded counter and
     * loads one directly. If both are loaded, it does nothing.
     */
    public static void ensureAdsLoaded() {
        if (!isInterstitialLoaded()) {
            resetAdState();
        } else if (!getRewardedAdManager().isLoaded()) {
            rewardRetryCount = 0;
            getRewardedAdManager().loadAd();
        }
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner API. Example: a
     * container 1080 px wide at density 2.75 gives 1080 / 2.75, truncated to 392 dp.
     */
    public static AdSize getAdaptiveBannerSize(AppCompatActivity activity, View adContainer) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        // A container that has not been laid out yet reports width 0, so the full screen width is
        // used instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    // ===================PUBLIC METHODS===================
    public static AppOpenAdManager getAppOpenAdManager() {
        // Example: two calls starting from 0 bring the count to 2, after which onAppOpenLoadFailed
        // stops retrying and schedules the delayed load instead.
        appOpenRetryCount += 1;
        return AppOpenAdManager.getInstance();
    }

    /**
     * Starts another rewarded load only while fewer than 3 retries are used and no ad is held. It
     * is called after an interstitial loads and after interstitial retries run out.
     */
    public static void retryRewardedLoad() {
        if (rewardRetryCount < 3 && !getRewardedAdManager().isLoaded()) {
            rewardRetryCount += 1;
            getRewardedAdManager().loadAd();
        }
    }

    /**
     * Created lazily on the application context, so it does not depend on any activity. After
     * destroyAds nulls it, the next call builds a fresh one.
     */
    public static RewardedAdManager getRewardedAdManager() {
        if (rewardedAdManager == null) {
            rewardedAdManager = new RewardedAdManager(MainApplication.getInstance());
        }
        return rewardedAdManager;
    }

    /**
     * Does nothing until getInterstitialAdManager has created the manager, once 2 retries are
     * used, or while a request is already in flight.
     */
    public static void retryInterstitialLoad() {
        if (interstitialAdManager != null && interRetryCount < 2 && !isInterLoading) {
            interRetryCount += 1;
            interstitialAdManager.updateValidationAndLoad();
        }
    }

    public static boolean isInterstitialLoaded() {
        return interstitialAdManager != null && interstitialAdManager.isInterstitialLoaded();
    }

    /**
     * Only the first call stores the activity. Later calls return the same manager, even when
     * given another activity, until destroyAds clears it.
     */
    public static InterstitialAdManager getInterstitialAdManager(Activity activity) {
        if (interstitialAdManager == null) {
            currentActivity = activity;
            interstitialAdManager = InterstitialAdManager.getInstance(activity);
        }
        return interstitialAdManager;
    }

    /**
     * Interstitial failure chain: retry while under 2, then log the final failure and fall through
     * to loading a rewarded ad.
     */
    public static void onInterstitialLoadFailed() {
        if (interRetryCount < 2) {
            retryInterstitialLoad();
        } else {
            AnalyticsTracker.getInstance().logEvent("LoadInterFailedFinal");
            retryRewardedLoad();
        }
    }

    /**
     * Retries go directly to the singleton. Example: from a count of 0, the first failure retries
     * at count 1 and the second at count 2. The third failure logs the event and schedules the
     * delayed load.
     */
    public static void onAppOpenLoadFailed() {
        if (appOpenRetryCount < 2) {
            appOpenRetryCount += 1;
            AppOpenAdManager.getInstance().loadAd();
        } else {
            AnalyticsTracker.getInstance().logEvent("LoadBannerFailedFinal");
            scheduleDelayedLoad();
        }
    }

    /**
     * Once 3 rewarded retries are spent, the registered callback is told of the failure and one
     * app open attempt is counted through getAppOpenAdManager.
     */
    public static void onRewardLoadFailed() {
        if (rewardRetryCount < 3) {
            retryRewardedLoad();
        } else {
            AnalyticsTracker.getInstance().logEvent("LoadRewardFailedFinal");
            getRewardedAdManager().notifyRewardLoadFailed();
            getAppOpenAdManager();
        }
    }

    /**
     * Binds the ad's assets to the layout's ad_* child views, and does nothing when the ad or its
     * media view is missing. The headline is set without a null check. Call to action, icon,
     * rating and advertiser are hidden when the ad lacks them and made visible otherwise, so the
     * same view can be repopulated.
     */
    public static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);

        if (nativeAd == null || mediaView == null) {
            return;
        }

        adView.setMediaView(mediaView);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());


        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called only after every asset view is assigned, so the SDK registers the complete view.
        adView.setNativeAd(nativeAd);

        VideoController vc = nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getVideoController() : null;
        // Video ads get a 120 px minimum media height and all other ads get 100 px.
        if (vc != null && vc.hasVideoContent()) {
            mediaView.setMinimumHeight(120);
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        } else {
            mediaView.setMinimumHeight(100);
        }
    }

    /**
     * Posts retryTask 10 seconds later on the calling thread's looper, but only while auto loading
     * is on and no interstitial is ready.
     */
    public static void scheduleDelayedLoad() {
        if (autoLoadEnabled && !isInterstitialLoaded()) {
            retryHandler = new Handler();
            retryHandler.postDelayed(retryTask, 10000);
        }
    }

    /**
     * Called when a native ad request ends, loaded or finally failed; like an app open load, it
     * schedules the delayed catch-up load of the other ad types.
     */
    public static void finishNativeAdRequest() {
        scheduleDelayedLoad();
    }

    /**
     * Restarts the interstitial retry budget and makes one retry attempt. The rewarded counter is
     * kept when an ad is already held, and any pending delayed load is cancelled because loading
     * is now under way.
     */
    public static void resetAdState() {
        interRetryCount = 0;
        if (!getRewardedAdManager().isLoaded()) {
            rewardRetryCount = 0;
        }
        retryInterstitialLoad();
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryTask);
        }
    }

    /**
     * Clears the rewarded ad, releases the interstitial manager, resets the app open singleton and
     * cancels the delayed task. The rewarded and interstitial managers are rebuilt on their next
     * access.
     */
    public static void destroyAds() {
        if (rewardedAdManager != null) {
            rewardedAdManager.clearAd();
            rewardedAdManager = null;
        }
        if (interstitialAdManager != null) {
            interstitialAdManager.release();
            interstitialAdManager = null;
        }
        resetAppOpenAdManager();
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryTask);
        }
        currentActivity = null;
    }


    /**
     * Drops the app open singleton; the next getInstance call builds and registers a new one.
     */
    public static void resetAppOpenAdManager() {
        AppOpenAdManager.getInstance().reset();
    }

    /**
     * Native video ads start muted.
     */
    public static NativeAdOptions buildNativeAdOptions() {
        VideoOptions.Builder builder = new VideoOptions.Builder();
        builder.setStartMuted(true);
        VideoOptions videoOptions = builder.build();
        NativeAdOptions.Builder nativeBuilder = new NativeAdOptions.Builder();
        nativeBuilder.setVideoOptions(videoOptions);
        return nativeBuilder.build();
    }

    public static void showAppOpenAd() {
        AppOpenAdManager.getInstance().showAd();
    }

    /**
     * finish ends any interstitial cooldown before the attempt. Nothing happens until the manager
     * exists.
     */
    public static void showInterstitial(boolean finish) {
        if (interstitialAdManager != null) {
            interstitialAdManager.tryShowInterstitial(finish);
        }
    }

    /**
     * Populates the view first, then swaps it in so the container holds only this ad.
     */
    public static void showNativeAd(NativeAd nativeAd, NativeAdView nativeAdView, FrameLayout adContainer) {
        populateNativeAdView(nativeAd, nativeAdView);
        adContainer.removeAllViews();
        adContainer.addView(nativeAdView);
    }

    /**
     * Returns false while no rewarded manager exists. Otherwise it delegates with currentActivity,
     * which only getInterstitialAdManager sets.
     */
    public static boolean showRewardedAd() {
        if (rewardedAdManager == null) {
            return false;
        }
        return rewardedAdManager.showAd(currentActivity);
    }


}
