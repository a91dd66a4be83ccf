/*
 * Shows a banner ad inside each subclass's root view and ties its loading to the fragment
 * lifecycle, while getRootView and processCreateView let subclasses supply and fill the rest of
 * the view. onCreateView finds the ad containers, runs the subclass setup, then registers a
 * receiver that hides or shows the ad layout when a "changeAdsStateShowDialogExit" broadcast
 * arrives. Each onResume hides the ad layout and, when online, starts a load: through a newly
 * built adaptive banner when settings allow it and its container exists, otherwise through the ad
 * view already in the layout. A failed load retries once unless the ads style is "admob_validate",
 * and later failures hide the ad layout; onPause, onDestroyView and onDestroy pause or destroy the
 * current ad view.
 */
package com.nortalia.ringtone.forwhatsapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.BaseActivity;
import com.nortalia.ringtone.forwhatsapp.InternetChecker;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.RingtonePlayer;
import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

public abstract class AdsBaseFragment extends Fragment {
    /**
     * Bundle key holding the TabType ordinal; newInstance writes it and onCreate in subclasses and
     * toString read it back.
     */
    protected static final String TAB_POSITION = "tab_position";
    protected AdManagerAdView mAdView = null;
    private View mLayoutAdmob = null;
    protected View mLayoutAdd = null;
    protected String tabName = "";
    /**
     * Guards the listener so the layout's ad view gets it attached only once; both destroy
     * callbacks reset it so a new view gets its own listener.
     */
    protected boolean isAddAdmob = false;
    /**
     * Re-read from settings on every initAdViewAdmob call; when true, a failed load hides the ads
     * instead of retrying.
     */
    private boolean isAdmobValidate;
    private AdStateDialogExitReceiver adStateDialogExitReceiver;
    private ViewGroup adaptiveContainer;
    private boolean isSupportAdaptive;
    protected ViewGroup mLayoutContain;
    /**
     * Set by the first retry and never cleared, so each fragment instance retries only once, even
     * across later resumes.
     */
    private boolean isInitAdmob;

    private void initAdViewAdmob() {
        if (mLayoutContain != null) {
            mLayoutContain.setVisibility(View.GONE);
        }
        // Both failure listeners read this field when the failure arrives, so they see the value
        // from the latest call.
        isAdmobValidate = "admob_validate".equals(SettingsManager.getInstance().getAdsStyle());

        if (isSupportAdaptive && adaptiveContainer != null) {
            adaptiveContainer.setVisibility(View.VISIBLE);

            // The load is queued on the container rather than run inline, so it runs after the
            // visibility change above has been handled.
            adaptiveContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadAdaptiveBanner();
                }
            });

        } else {
            if (mLayoutAdmob != null) {
                mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
                mLayoutAdmob.setVisibility(View.VISIBLE);


                // The listener stays attached across resumes, so later calls only issue a new
                // request below.
                if (!isAddAdmob) {
                    isAddAdmob = true;
                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);

                            AppUtils.logMessage("initAdViewAdmob onAdFailedToLoad " + loadAdError.getMessage());
                            if (!isAdmobValidate) {
                                showNextBanner();
                            } else {
                                hideAds();
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // initAdsRequest hid the ad layout before loading, so it only becomes
                            // visible again once an ad actually arrives.
                            mLayoutAdd.setVisibility(View.VISIBLE);
                            mLayoutAdmob.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // A request is sent on every call, even when the listener was attached by an
                // earlier one.
                mAdView.loadAd(AdsHelper.buildAdRequest());
            }
        }

    }

    /**
     * Only looks up views; any id missing from the subclass layout stays null, and the null checks
     * in the ad methods skip it.
     */
    private void initAds(View rootView) {
        mLayoutAdd = rootView.findViewById(R.id.layout_ad);
        adaptiveContainer = rootView.findViewById(R.id.adaptive_ad_view_banner);
        mLayoutContain = rootView.findViewById(R.id.adViewContainer);

        mLayoutAdmob = rootView.findViewById(R.id.layout_gms_ads);
        isSupportAdaptive = SettingsManager.getInstance().isAdaptiveBannerSupported();
    }


    /**
     * Destroys the previous ad view, builds a fresh one on each call and replaces whatever the
     * container held, so repeated loads never stack banners.
     */
    private void loadAdaptiveBanner() {
        try {
            if (mAdView != null) {
                mAdView.destroy();
            }
            mAdView = new AdManagerAdView(getBaseActivity());
            mAdView.setAdUnitId(getString(R.string.admod_ad_banner_unit_id));
            AdListener adaptiveAdListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // The adaptive container is collapsed before falling back, so a retry that
                    // takes the layout ad view does not leave an empty slot.
                    adaptiveContainer.setVisibility(View.GONE);
                    if (!isAdmobValidate) {
                        showNextBanner();
                    } else {
                        hideAds();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            };

            mAdView.setAdListener(adaptiveAdListener);
            if (mLayoutAdd != null) {
                mLayoutAdd.setVisibility(View.VISIBLE);
            }

            if (adaptiveContainer != null) {
                adaptiveContainer.setVisibility(View.VISIBLE);
                adaptiveContainer.removeAllViews();
                adaptiveContainer.addView(mAdView);
                // The size is computed only after the view has been added to the container it is
                // measured against.
                mAdView.setAdSize(AdsHelper.getAdaptiveBannerSize(getBaseActivity(), adaptiveContainer));
            }

            mAdView.loadAd(AdsHelper.buildAdRequest());

        } catch (Exception e) {
            // Any failure while building the banner is only logged, and the ad layout keeps
            // whatever visibility it had.
            AppUtils.logError(e);
        }
    }

    /**
     * Only FAVORITE, LISTRINGTONE and MOREAPP are handled; any other tab type leaves fragment null and
     * fails when tabName is set.
     */
    public static Fragment newInstance(AppUtils.TabType tabType) {
        Bundle args = new Bundle();
        AdsBaseFragment fragment = null;
        switch (tabType) {
            case FAVORITE:
            case LISTRINGTONE:
                fragment = new ListRingtoneFragment();
                // The ordinal is stored so the subclass can map it back to a TabType in onCreate.
                args.putInt(TAB_POSITION,tabType.ordinal());
                fragment.setArguments(args);
                break;
            case MOREAPP:
                fragment = new MoreAppFragment();
                args.putInt(TAB_POSITION,tabType.ordinal());
                fragment.setArguments(args);
                break;
        }
        // tabName is set on the instance, not in the bundle, so a fragment that is recreated from
        // its arguments alone keeps the default "".
        fragment.tabName = tabType.name();
        return fragment;
    }

    /**
     * Fallback after a failed load: the first failure retries initAdViewAdmob once, later ones
     * hide the ads.
     */
    private void showNextBanner() {
        if (!isInitAdmob) {
            isInitAdmob = true;
            initAdViewAdmob();
        } else {
            hideAds();
        }
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * While detached, callers get the application context instead of null, so the receiver calls
     * in subclasses still have a context.
     */
    @Override
    public Context getContext() {
        Context context = super.getContext();
        return context == null ? MainApplication.getInstance().getApplicationContext() : context;
    }

    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    public void hideAds() {
        if (mLayoutAdd != null && mLayoutAdd.getVisibility() != View.GONE) {
            mLayoutAdd.setVisibility(View.GONE);
        }
    }

    /**
     * The ad layout stays hidden when offline; when online it becomes visible again only through a
     * successful load or loadAdaptiveBanner.
     */
    protected void initAdsRequest() {
        if (mLayoutAdd != null) {
            mLayoutAdd.setVisibility(View.GONE);
            if (InternetChecker.isOnline(getBaseActivity())) {
                initAdViewAdmob();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getRootView(inflater, container);
        try {
            initAds(rootView);
            processCreateView(rootView);
            // Creating the receiver comes after the subclass setup in the same try, so if that
            // setup throws, the field stays null and onDestroyView skips unregistering.
            adStateDialogExitReceiver = new AdStateDialogExitReceiver();
            getBaseActivity().registerReceiver(adStateDialogExitReceiver, new IntentFilter("changeAdsStateShowDialogExit"));
        } catch (Exception ex) {
            AppUtils.logError(ex, "Error: ");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Reset so that a later view attaches its listener again.
        isAddAdmob = false;
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        isAddAdmob = false;
        if (mAdView != null) {
            mAdView.destroy();
        }

        try {
            if (adStateDialogExitReceiver != null) {
                getBaseActivity().unregisterReceiver(adStateDialogExitReceiver);
                adStateDialogExitReceiver = null;
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The ad is paused and its layout hidden, and the resume path then reloads from scratch.
        if (mAdView != null) {
            mAdView.pause();
        }
        hideAds();
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a new ad request.
        initAdsRequest();
    }

    protected abstract void processCreateView(View rootView);

    public void showAds() {
        if (mLayoutAdd != null && InternetChecker.isOnline(getBaseActivity()) && mLayoutAdd.getVisibility() != View.VISIBLE) {
            mLayoutAdd.setVisibility(View.VISIBLE);
        }
    }
    private class AdStateDialogExitReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, which shows the ads.
            boolean isShowDialogExit = intent.getBooleanExtra("changeAdsStateShowDialogExit", false);
            // Nothing is changed once the fragment is detached from its activity.
            if (AdsBaseFragment.this.getBaseActivity() == null) return;
            if (isShowDialogExit) {
                AdsBaseFragment.this.hideAds();
            } else {
                AdsBaseFragment.this.  showAds();
            }
        }
    }

    public String toString() {
        // Prints -1 when the arguments carry no position.
        return super.toString() + " position: " + getArguments().getInt(TAB_POSITION, -1);
    }
}
