/*
 * Adds a banner ad to BaseActivity screens. onResume calls loadAds, which looks up the ad views
 * once and, when online, loads either an adaptive banner or the fixed banner inside
 * layout_gms_ads. bannerHidden and adLoaded make loadAds return early, so after hideAds or a
 * successful load nothing reloads until resumeAds clears bannerHidden. Load failures go to
 * loadFallbackAd or hideAds depending on admobValidate.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.view.View;
import android.view.ViewGroup;

import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

public abstract class BaseAdActivity extends BaseActivity  {
    protected AdManagerAdView adView = null;
    protected View adLayout = null;
    private View gmsAdsLayout = null;
    protected ViewGroup bannerContainer;
    private ViewGroup adaptiveBannerContainer;
    /**
     * Re-read from the ads style on each loadAdmobBanner; when true, a failed load hides ads
     * instead of trying the fallback.
     */
    private boolean admobValidate;
    private boolean useAdaptiveBanner;
    private boolean adLoaded;
    protected boolean admobListenerSet = false;
    private boolean bannerHidden;

    /**
     * Only ever set true, in loadAds before loadAdmobBanner, so a failure reaching loadFallbackAd
     * after that path hides the ads.
     */
    private boolean internetAvailable;

    // Adaptive Banner
    private void loadAdaptiveBanner() {
        try {
            adView = new AdManagerAdView(this);
            adView.setAdUnitId(getString(R.string.admod_ad_banner_unit_id));

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    AppUtils.logMessage("loadAdaptiveBanner onAdFailedToLoad " + loadAdError.getMessage());
                    adaptiveBannerContainer.setVisibility(View.GONE);
                    if (!admobValidate)
                        loadFallbackAd();
                    else
                        hideAds();
                }

                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                    super.onAdLoaded();
                }
            });

            if (null != adLayout) {
                adLayout.setVisibility(View.VISIBLE);
            }
            if (null != adaptiveBannerContainer) {
                adaptiveBannerContainer.setVisibility(View.VISIBLE);
                adaptiveBannerContainer.removeAllViews();
                adaptiveBannerContainer.addView(adView);
                adView.setAdSize(AdsHelper.getAdaptiveBannerSize(this, adaptiveBannerContainer));
            }
            adView.loadAd(AdsHelper.buildAdRequest());
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    private void loadFallbackAd() {
        if (!internetAvailable) {
            loadAdmobBanner();
        } else {
            hideAds();
        }
    }

    // Admob Banner
    private void loadAdmobBanner() {

        if (null != bannerContainer) {
            bannerContainer.setVisibility(View.GONE);
        }

        admobValidate = "admob_validate"
                .equals(SettingsManager.getInstance().getAdsStyle());
        if (useAdaptiveBanner && adaptiveBannerContainer != null) {
            adaptiveBannerContainer.setVisibility(View.VISIBLE);
            // Posting waits until the container has been laid out, so the adaptive size is
            // computed from its real width.
            adaptiveBannerContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadAdaptiveBanner();
                }
            });
        } else if (gmsAdsLayout != null) {
            adView = gmsAdsLayout.findViewById(R.id.ad_detail);

            gmsAdsLayout.setVisibility(View.VISIBLE);
            // The listener is attached once per ad view; destroyAds resets the flag so a later
            // view gets one again.
            if (!admobListenerSet) {
                admobListenerSet = true;
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        AppUtils.logMessage(
                                "initAdViewAdmob onAdFailedToLoad " + loadAdError.getMessage());
                        if (!admobValidate)
                            loadFallbackAd();
                        else
                            hideAds();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adLoaded = true;
                        adLayout.setVisibility(View.VISIBLE);
                        gmsAdsLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
            adView.loadAd(AdsHelper.buildAdRequest());
        }
    }

    /**
     * Resets admobListenerSet and hides the ad layout; adView is destroyed but the reference is
     * kept.
     */
    public void destroyAds() {
        admobListenerSet = false;
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        if (null != adLayout) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public void loadAds() {
        // Stops repeat loads once a banner loaded or hideAds was called.
        if (bannerHidden || adLoaded)
            return;
        if (adLayout == null) {
            findAdViews();
        }
        if (InternetChecker.isOnline(this)) {
            internetAvailable = true;
            loadAdmobBanner();
        } else if (null != adLayout) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public void resumeAds() {
        // Only clears the hidden state and reshows an existing layout; the next loadAds call does
        // any new load.
        bannerHidden = false;
        if (null != adLayout && InternetChecker.isOnline(this)
                && adLayout.getVisibility() != View.VISIBLE) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        destroyAds();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        loadAds();
    }

    public void hideAds() {
        bannerHidden = true;
        if (null != adLayout && adLayout.getVisibility() != View.GONE) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Missing ids leave fields null, which the loaders check before use.
     */
    protected void findAdViews() {
        adLayout = findViewById(R.id.layout_ad);
        gmsAdsLayout = findViewById(R.id.layout_gms_ads);
        adaptiveBannerContainer = findViewById(R.id.adaptive_ad_view_banner);
        bannerContainer = findViewById(R.id.adViewContainer);
        useAdaptiveBanner = SettingsManager.getInstance().isAdaptiveBannerSupported();
    }
}
