/*
 * Runs the main ringtone screen: a three-tab pager, a navigation drawer and toolbar search.
 * initContent saves the device's default ringtone, notification and alarm URIs on first launch,
 * then records open times, which also starts a delayed remote-config check that may show an update
 * dialog. A drawer reset opens a confirm dialog; its RESET_CONFIRM broadcast calls resetRingtones.
 * resetRingtones keeps the reset pending until checkPermissions passes, and
 * onRequestPermissionsResult or onResume retries it. The static showRater flag decides whether a
 * back press on the first tab shows the rating dialog; finish and onDestroy set it back to true.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmResetRingtone;
import com.nortalia.ringtone.forwhatsapp.list.TabsPagerAdapter;
import com.nortalia.ringtone.forwhatsapp.model.ModelChangeTab;
import com.nortalia.ringtone.forwhatsapp.network.ApiClient;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.service.OriginStorageManager;
import com.nortalia.ringtone.forwhatsapp.service.NotificationService;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.model.RequestBuilder;
import app.rating.promo.RateDialog;

public class MainActivity extends BaseAdActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set whenever a reset is requested and cleared once the writes start or the user refuses.
     * onResume and onRequestPermissionsResult read it to retry a reset that checkPermissions held
     * back.
     */
    private boolean pendingRingtoneReset = false;
    private TabLayout tabLayout;
    /**
     * True only between opening the confirm dialog from the drawer and receiving its reply;
     * CloseDetailReceiver ignores dialog replies while it is false.
     */
    private boolean resetDialogOpen = false;
    /**
     * Limits the update dialog to one showing per activity instance, even if the timer fires
     * again.
     */
    private boolean updateDialogShown;
    private CloseDetailReceiver closeDetailReceiver;
    private ResetConfirmReceiver resetConfirmReceiver;
    /**
     * Static, so every instance shares it. true lets the next back press on the first tab show the
     * rating dialog. A CLOSE_WAIT intent overwrites it, and finish and onDestroy set it back to
     * true.
     */
    private static boolean showRater = true;

    /**
     * Treats the TabLayout's first child as a ViewGroup of tab ViewGroups and makes each TextView
     * found directly inside a tab bold in the app typeface. A failed cast or lookup is printed,
     * and any tabs after it stay unstyled.
     */
    private void applyTabTypeface(final TabLayout tabLayout) {
        try {
            final Typeface appTypeface = AppUtils.getTypeface(getApplicationContext());
            final ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0, tabCount = viewGroup.getChildCount(); i < tabCount; i++) {
                final ViewGroup tabView = (ViewGroup) viewGroup.getChildAt(i);
                for (int j = 0, childCount = tabView.getChildCount(); j < childCount; j++) {
                    final View view = tabView.getChildAt(j);
                    if (view instanceof TextView) {
                        ((TextView) view).setTypeface(appTypeface, Typeface.BOLD);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLatestVersionCheck() {
        // The interval equals the total time, so the timer acts as a single 5 second delay and
        // only onFinish does work.
        new CountDownTimer(5000L, 5000L) {
            @Override
            public void onFinish() {
                try {
                    // A non-empty remote value is cached in SettingsManager; an empty one falls
                    // back to the cached value, so the last fetched version still applies offline.
                    String value = FirebaseRemoteConfig.getInstance().getString("latest_version_app");
                    if (!TextUtils.isEmpty(value)) {
                        SettingsManager.getInstance().put("latest_version_app", value);
                    } else {
                        value = SettingsManager.getInstance().getString("latest_version_app");
                    }
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            int latestVersion = 0;
                            // Expected form is "<number>_<flags>", e.g. "2010_required" gives
                            // version 2010 with required true; with no underscore parts[1] throws
                            // and the inner catch logs it.
                            String[] parts = value.split("_");
                            boolean required = false;
                            if (parts.length > 0) {
                                latestVersion = Integer.parseInt(parts[0]);
                                required = parts[1].contains("required");
                            }
                            // Only versions above 2004 show the dialog: "2010_required" shows a
                            // non-cancelable dialog, "2010_optional" a cancelable one, and
                            // "2004_required" shows nothing.
                            if (!updateDialogShown && latestVersion > 2004) {
                                updateDialogShown = true;
                                showUpdateDialog(required);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * The body runs only while FirstOpenTime is unset, so this must run before recordOpenTimes
     * stamps that key. A type whose system lookup returns null gets no key saved, and
     * resetRingtones then uses the generic system default URI for it.
     */
    private void saveDefaultRingtoneUris() {
        try {
            final SettingsManager instance = SettingsManager.getInstance();
            if (instance.getLong("FirstOpenTime", 0L) <= 0L) {
                final Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if (defaultUri != null) {
                    instance.put("defaultRingtoneURI", defaultUri.toString());
                }
                final Uri defaultNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (defaultNotificationUri != null) {
                    instance.put("defaultNotificationURI", defaultNotificationUri.toString());
                }
                final Uri defaultAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
                if (defaultAlarmUri != null) {
                    instance.put("defaultAlarmURI", defaultAlarmUri.toString());
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Returns true only when FirstOpenTime was unset and stamps it then. LastOpenTime is updated
     * on every call. If a settings write throws first, the error is logged and the version-check
     * timer is not started.
     */
    private boolean recordOpenTimes() {
        boolean firstOpen = false;
        try {
            final SettingsManager instance = SettingsManager.getInstance();
            if (instance.getLong("FirstOpenTime", 0L) <= 0L) {
                firstOpen = true;
                instance.put("FirstOpenTime", System.currentTimeMillis());
            }
            instance.put("LastOpenTime", System.currentTimeMillis());
            startLatestVersionCheck();
        } catch (Exception ex) {
            AppUtils.logError(ex, "persistOpenDate error");
        }
        return firstOpen;
    }

    /**
     * Builds the rating-dialog request from RequestConfig URLs, the stored preferences and the
     * storage path, then shows a progress indicator; sendBroadcast hides it when a CLOSE_WAIT
     * intent arrives.
     */
    private void showExitAd() {
        final SettingsManager instance = SettingsManager.getInstance();
        final RequestBuilder builder = RequestBuilder.create();
        builder.setActivity(this);
        builder.setKey(RequestConfig.getInstance().createNewsRequest().getUrl());
        builder.setTag(RequestConfig.getInstance().createParamRequest("%s").getUrl());
        builder.withPreferences(instance.getPreferences());
        builder.setPath(RequestConfig.getInstance().getStorage());
        this.showProgress();
        RateDialog.create(builder).show();
    }

    /**
     * For each key, picks the matching system setting type and generic default URI, then replaces
     * the URI with the one saved on first launch if it is non-empty. For example,
     * "defaultAlarmURI" with nothing saved writes DEFAULT_ALARM_ALERT_URI to TYPE_ALARM. A
     * SecurityException stops the loop and switches the toast to permission_denied. Any other
     * exception is logged and the loop continues, still ending with the success toast.
     */
    private void resetRingtones(final String... keys) {
        this.pendingRingtoneReset = true;
        // A false result ends the call and leaves the reset pending.
        if (!this.checkPermissions()) {
            return;
        }
        // Cleared before any write, so a later onResume does not repeat a reset that has already
        // started.
        this.pendingRingtoneReset = false;
        int messageRes = R.string.reset_ringtone_success;
        for (int length = keys.length, i = 0; i < length; ++i) {
            final String key = keys[i];
            try {
                // Any key other than the two checked below falls through to the ringtone type and
                // URI.
                int type = RingtoneManager.TYPE_RINGTONE;
                Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
                if (key.equals("defaultNotificationURI")) {
                    uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                } else if (key.equals("defaultAlarmURI")) {
                    uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                    type = RingtoneManager.TYPE_ALARM;
                }
                final String savedUri = SettingsManager.getInstance().getStringWithDefault(key, "");
                if (!TextUtils.isEmpty(savedUri)) {
                    uri = Uri.parse(savedUri);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this.getApplicationContext(), type, uri);
                // Tracked once for each key written, so a full reset logs three events.
                getMainApp().trackEvent("ResetRingtone", "LeftMenu", "1");
            } catch (Exception e) {
                AppUtils.logError(e);
                if (e instanceof SecurityException) {
                    messageRes = R.string.permission_denied;
                    break;
                }
            }
        }
        this.showToast(messageRes, Toast.LENGTH_LONG);
    }

    public static void setShowRater(boolean show) {
        showRater = show;
    }

    private String[] getTabTitles() {
        return new String[]{this.getString(R.string.title_ringtone), this.getString(R.string.title_favorite), this.getString(R.string.more_app)};
    }

    /**
     * Acts only on replies whose SendFrom is "Dialog" (case-insensitive) and only while
     * resetDialogOpen is set. Approval only calls checkPermissions; the reset itself then runs
     * from onResume or onRequestPermissionsResult while pendingRingtoneReset is still set. Refusal
     * drops the pending reset and shows permission_denied.
     */
    private class CloseDetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Runs for every CloseDetailActivity broadcast, whether or not the reply is then
            // handled.
            MainApplication.getInstance().setBackgroundEnabled(false);
            final String sender = intent.getStringExtra("SendFrom");
            if (MainActivity.this.resetDialogOpen && sender != null && sender.equalsIgnoreCase("Dialog")) {
                MainActivity.this.resetDialogOpen = false;
                if (intent.getBooleanExtra("isApproved", false)) {
                    MainActivity.this.checkPermissions();
                } else {
                    MainActivity.this.pendingRingtoneReset = false;
                    MainActivity.this.showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Shared by both search buttons. It stops any preview playing before opening search with the
     * custom show and hide animations.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            RingtonePlayer.getInstance().stop();
            final Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            final Bundle bundle = ActivityOptions.makeCustomAnimation(MainActivity.this, R.anim.show_search, R.anim.hide_search).toBundle();
            MainActivity.this.startActivity(intent, bundle);
        }
    };

    /**
     * Posts through runOnUiThread so callers on any thread can use it; ShowToastTask logs a
     * failing toast instead of throwing.
     */
    private void showToast(final int messageRes, final int duration) {
        this.runOnUiThread(new ShowToastTask(messageRes, duration));
    }

    /**
     * A CLOSE_WAIT intent is handled here and never reaches the system. It hides the progress
     * shown by showExitAd and reads showRater, which defaults to false when the extra is missing.
     * The value goes to MainApplication and the static flag, and its inverse goes to AppUtils.
     * Every other intent is broadcast as usual.
     */
    @Override
    public void sendBroadcast(final Intent intent) {
        if ("CLOSE_WAIT".equals(intent.getAction())) {
            this.hideProgress();
            showRater = intent.getBooleanExtra("showRater", false);
            AppUtils.updateRaterState(this, !showRater);
            MainApplication.getInstance().setUpdateOnLaunch(showRater);
            MainActivity.setShowRater(showRater);
            return;
        }
        super.sendBroadcast(intent);
    }

    private class ShowToastTask implements Runnable {
        private final int messageRes;
        private final int duration;

        public ShowToastTask(final int messageRes, final int duration) {
            this.messageRes = messageRes;
            this.duration = duration;
        }

        @Override
        public void run() {
            try {
                Toast.makeText(MainActivity.this.getApplicationContext(), messageRes, duration).show();
            } catch (final Exception ex) {
                AppUtils.logError(ex, ShowToastTask.class.getSimpleName() + ".showToast() had an error");
            }
        }
    }

    // Method to call the dialog
    public void showUpdateDialog(boolean isAppDie) {
        try {
            String pkg = "";
            // The store target comes from remote config and is cached when non-empty; otherwise
            // the cached value is used, and failing that it stays empty.
            String value = FirebaseRemoteConfig.getInstance().getString("update_pkg_name_key");

            if (!TextUtils.isEmpty(value)) {
                SettingsManager.getInstance().put("update_pkg_name_key", value);
                pkg = value;
            } else {
                value = SettingsManager.getInstance().getString("update_pkg_name_key");
                if (!TextUtils.isEmpty(value)) {
                    pkg = value;
                }
            }

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.warning_dialog_layout);
            dialog.getWindow().setBackgroundDrawable(null);

            TextView needUpdateTxv = dialog.findViewById(R.id.first_message);
            String appName = getString(R.string.app_name);

            // When isAppDie is true the dialog cannot be cancelled, its no button is hidden and
            // yes leaves it open, so it stays on screen.
            if (isAppDie) {
                dialog.setCancelable(false);
                needUpdateTxv.setText(R.string.title_dialog_app_die);
                dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
            } else {
                dialog.setCancelable(true);
                needUpdateTxv.setText(getString(R.string.title_dialog_update_app, appName));
            }

            // For example, a 1080 px wide screen gives a 918 px dialog.
            int dialogWidth = (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.85); // Max Width (85% from screen)
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A local variable that is never reassigned, so the anonymous click listener below can
            // capture it.
            String url = pkg;

            if (dialog.findViewById(R.id.btn_yes) != null) {
                dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty package falls back to this app's own package name.
                        if (TextUtils.isEmpty(url)) {
                            RateDialog.openLink(dialog.getContext(), MainActivity.this.getPackageName());
                        }
                        else RateDialog.openLink(dialog.getContext(), url);
                        if (!isAppDie) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            if (dialog.findViewById(R.id.btn_no) != null) {
                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }


    @Override
    protected void initContent(final Bundle bundle) {
        // Everything below looks up views in this layout, so it must be set first.
        this.setContentView(R.layout.activity_new_ringtones);

        AppUtils.initCrashReporting(null);

        // Must come before recordOpenTimes, which sets FirstOpenTime and would turn this call into
        // a no-op.
        this.saveDefaultRingtoneUris();
        this.recordOpenTimes();

        // Before Android M, NotificationService is started directly if it is not already running;
        // from M on, AppUtils schedules a job with the value 120 instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!AppUtils.isServiceRunning(this, NotificationService.class)) {
                this.startService(new Intent(this, NotificationService.class));
            }
        } else {
            AppUtils.scheduleNotifyJob(getApplicationContext(), 120L);
        }

        final Toolbar toolbar = findViewById(R.id.top_toolbar);
        this.setSupportActionBar(toolbar);
        final DrawerLayout drawerLayout = this.findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        final NavigationView navigationView = this.findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setItemIconTintList(null);
        }

        // 1. Ads init
        try {
            RequestConfiguration configuration = new RequestConfiguration.Builder().build();
            // Applies a default, unmodified configuration before MobileAds.initialize, which then
            // triggers AdsHelper.ensureAdsLoaded on completion.
            MobileAds.setRequestConfiguration(configuration);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    AdsHelper.ensureAdsLoaded();
                }
            });
            AdsHelper.getInterstitialAdManager(this);
            // Cleared on every launch of this screen, after the interstitial manager is set up.
            SettingsManager.getInstance().setBoolean("showAppOpenAds", false);
        } catch (final Exception ex) {
            AppUtils.logError(ex);
        }

        // 2 Search button
        this.findViewById(R.id.search_btn).setOnClickListener(this.searchClickListener);
        this.findViewById(R.id.icon_search_top).setOnClickListener(this.searchClickListener);

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Both receivers are kept in
        // fields so onDestroy can unregister them.
        ContextCompat.registerReceiver(this, this.resetConfirmReceiver = new ResetConfirmReceiver(), new IntentFilter("RESET_CONFIRM"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.closeDetailReceiver = new CloseDetailReceiver(), new IntentFilter("CloseDetailActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The titles are given in page order: ringtones, favorites, more apps.
        final TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(this.getSupportFragmentManager(), this.getTabTitles());
        final ViewPager viewPager = this.findViewById(R.id.viewpager);
        viewPager.setAdapter(tabsPagerAdapter);
        (this.tabLayout = this.findViewById(R.id.tablayout)).setTabGravity(TabLayout.GRAVITY_FILL);
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Applied after setupWithViewPager, which builds the tab views that are restyled.
        this.tabLayout.setupWithViewPager(viewPager);
        this.applyTabTypeface(this.tabLayout);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Every tab selection posts the same ModelChangeTab event on the default EventBus;
                // reselecting or leaving a tab posts nothing.
                de.greenrobot.event.EventBus.getDefault().post(new ModelChangeTab("changtab"));
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });

        // Creates the player singleton now, so the first preview does not pay its setup cost.
        RingtonePlayer.getInstance();
        AnalyticsTracker.getInstance().logEventWithValue(AppUtils.ANALYTICS_MAIN_SCREEN, 1);
        final String onSearchKey = getIntent().getStringExtra("onSearchKey");
        // An onSearchKey extra in the launch intent sends the user straight on to search with that
        // key.
        if (!AppUtils.isEmpty(onSearchKey)) startActivity(new Intent(this, SearchActivity.class).putExtra("onSearchKey", onSearchKey));
    }

    /**
     * Sets showRater back to true, clears the FirstOpen flag and releases caches, ads, the player
     * and the storage manager. It then opens the supportOpenWeb target if one is set. super.finish
     * sits in finally, so the activity closes even when cleanup throws.
     */
    @Override
    public void finish() {
        MainActivity.showRater = true;
        try {
            // 1. Stop everything
            SettingsManager.getInstance().setBoolean("FirstOpen", false);
            AppUtils.cleanupResources();
            ApiClient.clearCaches();
            AdsHelper.destroyAds();
            RingtonePlayer.getInstance().release();
            OriginStorageManager.getInstance().stop();
            // 2. open support link (web page or package)
            String value = SettingsManager.getInstance().getString("supportOpenWeb");
            // Only values that start with http or com. after trimming are opened; null, empty or
            // other values open nothing.
            if (value != null && (value.trim().startsWith("http") || value.trim().startsWith("com."))) {
                RateDialog.openLink(this, value);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        } finally {
            super.finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Whatever item is chosen, the drawer closes afterwards. The method returns false, so
        // NavigationView does not mark the item as selected.
        final int itemId = menuItem.getItemId();

        if (itemId == R.id.privacy_policy) {
            RateDialog.openLink(this, "https://privacy.example/policy/");
        } else {
            if (itemId == R.id.request_ringtone) {
                getMainApp().trackEvent("RequestNewRingtone", "LeftMenu", "1");
                final Intent intent = new Intent(this.getApplicationContext(), RequestNewRingActivity.class);
                this.startActivity(intent);
            } else if (itemId == R.id.share_app) {
                AnalyticsTracker.getInstance().logEventWithValue("ShareApplication", 1);
                AppUtils.shareApp(MainActivity.this);
            } else if (itemId == R.id.reset_ringtone) {
                // Set before the dialog starts, so CloseDetailReceiver accepts its reply.
                this.resetDialogOpen = true;
                this.startActivity(new Intent(this, DialogConfirmResetRingtone.class));
            } else {
                if (itemId == R.id.email) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    // The recipient is the item's title text with "Email:" removed.
                    String[] recipients = {(menuItem.getTitle().toString().trim()).replace("Email:", "")};
                    email.putExtra(Intent.EXTRA_EMAIL, recipients);
                    email.putExtra(Intent.EXTRA_SUBJECT, "Send request via email");
                    email.putExtra(Intent.EXTRA_TEXT, "Hello, ");
                    try {
                        startActivity(Intent.createChooser(email, "Send mail..."));
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        ((DrawerLayout) this.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * Stops playback first. An open drawer is closed. On a later tab, back moves one tab left,
     * e.g. from position 2 to 1. On the first tab, or with none selected, it shows the rating
     * dialog once while showRater is true. No branch calls super.onBackPressed, so this method
     * never closes the activity itself.
     */
    @Override
    public void onBackPressed() {
        RingtonePlayer.getInstance().stop();

        final DrawerLayout drawerLayout = this.findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (this.tabLayout.getSelectedTabPosition() <= 0) {
            if (MainActivity.showRater) {
                MainActivity.showRater = false;
                this.showExitAd();
            }

            final MainApplication instance = MainApplication.getInstance();
            // Clears the update-on-launch flag on the application singleton if it was set.
            if (MainApplication.getInstance().getUpdateOnLaunch()) {
                instance.setUpdateOnLaunch(false);
            }
        } else {
            ((ViewPager) this.findViewById(R.id.viewpager)).setCurrentItem(this.tabLayout.getSelectedTabPosition() - 1);
        }
    }

    @Override
    public void onDestroy() {
        // Resets the application flags and showRater before cleanup, so the next launch starts
        // with them even if the cleanup below throws.
        MainApplication.getInstance().setInviteShown(false);
        MainApplication.getInstance().setUpdateOnLaunch(true);
        MainActivity.showRater = true;
        try {
            this.getMainApp().setListVisible(false);
            OriginStorageManager.getInstance().stop();
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            // Each unregister pairs with a registration in initContent; an exception here is
            // logged and skips the steps after it.
            this.unregisterReceiver(this.resetConfirmReceiver);
            this.unregisterReceiver(this.closeDetailReceiver);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
        // Outside the try, so an earlier failure such as an unregistered receiver does not skip it.
        super.onDestroy();
    }

    /**
     * Approval resets all three defaults in one call. Background is switched off for every
     * RESET_CONFIRM broadcast, approved or not.
     */
    private class ResetConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getBooleanExtra("isApproved", false)) {
                MainActivity.this.resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
            MainApplication.getInstance().setBackgroundEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MainApplication.getInstance().setBackgroundEnabled(false);
        // Handles only request code 111, and only on Android M or later; any other code leaves the
        // pending state untouched.
        if (requestCode == 111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A granted or empty result retries the pending reset when settings can be written.
            // Otherwise, or with no reset pending, it clears the flag and shows permission_denied.
            // A denied first result shows permission_denied but leaves the reset pending for
            // onResume.
            if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingRingtoneReset && Settings.System.canWrite(this)) {
                    resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
                    return;
                }
                pendingRingtoneReset = false;
            }
            showToast(R.string.permission_denied, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reset runs only when both permissions are present; if either is missing it stays
        // pending and is checked again on the next resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingRingtoneReset) {
            // WRITE_SETTINGS granted, also check the storage permission
            if (Settings.System.canWrite(this) && hasStoragePermissions(getApplicationContext())) {
                resetRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }
        }
    }
}
