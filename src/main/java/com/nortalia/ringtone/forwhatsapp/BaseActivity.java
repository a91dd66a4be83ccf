/*
 * Base class for the app's screens. It runs the runtime permission requests for storage, contacts
 * and system write settings, and shows the loading bar while the shared ringtone player is busy.
 * It also schedules app-open ads and walks the user through a chain of invite, rate and feedback
 * dialogs. onCreate calls the subclass's initContent, then looks up the progress bar and registers
 * a player listener. The invite flow starts when InviteReceiver sets a pending flag and
 * feedbackType. onResume then posts showInviteTask, and onDialogAction moves between dialogs by
 * result code. onStop sets the showAppOpenAds flag that onRestart consumes.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogContactPermissionConfirm;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogPermissionConfirm;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.service.OriginStorageManager;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.nortalia.ringtone.forwhatsapp.ui.rate.FeedbackAppLayout;
import com.nortalia.ringtone.forwhatsapp.ui.rate.InviteRateAppLayout;
import com.nortalia.ringtone.forwhatsapp.ui.rate.RateAppLayout;
import com.nortalia.ringtone.forwhatsapp.ui.rate.RateAppOnStoreLayout;
import com.nortalia.ringtone.forwhatsapp.ui.rate.RateDialogListener;

import app.rating.promo.RateDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity implements RateDialogListener {

    private ProgressBar progressBar;
    private InviteReceiver inviteReceiver;
    private AlertDialog dialog;

    /**
     * hasAllPermissions skips MODIFY_AUDIO_SETTINGS, so a denial of that entry never counts as
     * missing storage permission.
     */
    protected final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED};

    protected final String[] CONTACT_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    /**
     * Requested as one batch under code 102 below Android Q; on Q and later only
     * CONTACT_PERMISSIONS are checked.
     */
    protected final String[] CONTACT_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};



    /**
     * Runs inside onCreate before progress_bar_loading is looked up, so the subclass must set a
     * content view there that contains that id, or show/hideProgress do nothing.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * Code 0 means a first check: on pre-Q devices it may ask for storage and also open the
     * write-settings screen.
     */
    protected boolean checkPermissions() {
        return requestPermissions(0);
    }

    public boolean requestPermissions(int nextCode) {
        boolean accept = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (!Settings.System.canWrite(this)) {
                    openWriteSettings();
                    accept = false;
                } else {
                    // On Q and later contacts are only asked for once write settings are allowed.
                    if (nextCode == 102) {
                        // check contact permission
                        if (!checkAllPermissions(false, false)) {
                            // dispatch permission request
                            ActivityCompat.requestPermissions(this, CONTACT_PERMISSIONS, 102);
                        }
                    }
                }
            } else {
                // Only codes 111 and 0 request storage; 222 and 102 fall through to the else
                // branch.
                if ((nextCode == 111 || nextCode == 0)
                        && !hasStoragePermissions(this)) {
                    ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 111);
                    accept = false;
                } else {
                    if (nextCode == 102) {
                        // check contact and storage permissions
                        if (!checkAllPermissions(false, false)) {
                            // dispatch permission request
                            ActivityCompat.requestPermissions(this, CONTACT_STORAGE_PERMISSIONS,
                                    102);
                        }
                    }
                }

                // This check runs on its own, after the storage branch above, so with code 0 both
                // the storage request and the settings screen can be launched.
                if ((nextCode == 0
                        || nextCode == 222
                        || nextCode == 102)
                        && !Settings.System.canWrite(this)) {
                    openWriteSettings();
                    accept = false;
                }
            }
        }

        return accept;
    }

    /**
     * Falls back to the static instance when getApplication returns null.
     */
    public MainApplication getMainApp() {
        MainApplication mainApp = (MainApplication) getApplication();
        if (null == mainApp) {
            mainApp = MainApplication.getInstance();
        }
        return mainApp;
    }

    protected boolean checkPermissionsAndConfirm(boolean showConfirm) {
        return checkAllPermissions(showConfirm, true);
    }

    /**
     * Below M it returns true and never shows the dialog. With checkWriteSettings false the
     * write-settings state is ignored, which is how requestPermissions asks only about contacts
     * and storage.
     */
    protected boolean checkAllPermissions(boolean showConfirm, boolean checkWriteSettings) {
        boolean accept = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                accept = hasAllPermissions(this, CONTACT_PERMISSIONS);
            } else {
                accept = hasAllPermissions(this, CONTACT_STORAGE_PERMISSIONS);
            }
            if (accept && checkWriteSettings) {
                accept = Settings.System.canWrite(this);
            }
            if (showConfirm && !accept) {
                startActivity(new Intent(this, DialogContactPermissionConfirm.class));
            }
        }
        return accept;
    }

    /**
     * Stops playback and resets the current id to -1 before closing; exceptions are logged so
     * super.finish always runs.
     */
    @Override
    public void finish() {
        try {
            RingtonePlayer.getInstance().stop();
            RingtonePlayer.getInstance().setCurrentId(-1);
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        super.finish();
    }

    /**
     * Always true on Android Q and later; otherwise checks the storage permissions.
     */
    protected boolean hasStoragePermissions(Context activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            return true;
        return hasAllPermissions(activity, STORAGE_PERMISSIONS);
    }

    /**
     * Returns true when the context is null or the API is below M. Example: STORAGE_PERMISSIONS
     * with only MODIFY_AUDIO_SETTINGS denied still returns true.
     */
    protected boolean hasAllPermissions(Context activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != activity) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }

        return true;
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Receivers registered here are kept in mRegisteredReceivers so onDestroy can unregister them.
     */
    public Intent registerReceiverSafely(BroadcastReceiver receiver, IntentFilter filter) {
        mRegisteredReceivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    // request permission
    protected void openWriteSettings() {
        // Request code 222 is the same code requestPermissions treats as the write-settings step;
        // a failure to start the screen is only logged.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initContent(savedInstanceState);

        progressBar = findViewById(R.id.progress_bar_loading);

        // The listener is keyed by class simple name, and onDestroy removes it by the same key.
        // onBeforePlay shows the bar only for online ringtones, and play, stop or error hide it.
        RingtonePlayer.getInstance().addListener(getClass().getSimpleName(), new RingtonePlayer.PlaybackListener() {
            @Override
            public void onPause(Ringtone ringtone) {
            }

            @Override
            public void onPlay(Ringtone ringtone) {
                hideProgress();
            }

            @Override
            public void onStop(Ringtone ringtone) {
                hideProgress();
            }

            @Override
            public void onError(Ringtone ringtone) {
                hideProgress();
            }

            @Override
            public void onBeforePlay(Ringtone ringtone) {
                if (ringtone.isOnline())
                    showProgress();
            }
        });

        getMainApp().trackScreen(this.getClass().getSimpleName());

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check keeps each new activity from wrapping the handler again.
        if (!(currentHandler instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler));
        }
        // DetailActivity never registers the invite receiver, so it never starts the invite flow.
        if (!(this instanceof DetailActivity)) {
            inviteReceiver = new InviteReceiver();
            registerReceiver(inviteReceiver, new IntentFilter("ShowDialogInviteReceiver"));
        }
        AppUtils.registerActivity(this);
    }

    /**
     * A HashSet, so registering the same receiver twice stores it once and it is unregistered
     * once.
     */
    private Set<BroadcastReceiver> mRegisteredReceivers = new HashSet<>();

    @Override
    protected void onDestroy() {

        for (BroadcastReceiver rcv : mRegisteredReceivers) {
            if (rcv != null) {
                // Each unregister is wrapped separately so one failure does not skip the remaining
                // receivers.
                try {
                    AppUtils.logMessage("unregisterReceiver " + rcv.getClass());
                    unregisterReceiver(rcv);
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        }
        mRegisteredReceivers.clear();
        // inviteReceiver was registered directly, not through registerReceiverSafely, so it is
        // released here on its own.
        if (inviteReceiver != null) {
            unregisterReceiver(inviteReceiver);
            inviteReceiver = null;
        }
        // Drops a pending invite post so showInviteDialog cannot run after the activity is gone.
        handler.removeCallbacks(showInviteTask);
        RingtonePlayer.getInstance().removeListener(getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        RingtonePlayer.getInstance().pause();
        OriginStorageManager.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SettingsManager settingsManager = SettingsManager.getInstance();
        // The flag is set in onStop when the whole app left the foreground; resetting it below
        // makes the ad show once per return.
        boolean showAppOpenAds = settingsManager.getBoolean("showAppOpenAds");
        if (settingsManager.isAppOpenAdsSupported() && showAppOpenAds
                && MainApplication.getInstance().getUpdateOnLaunch()
                && !MainApplication.getInstance().getFullAdsMode()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdsHelper.showAppOpenAd();
                }
            }, 150);

            settingsManager.setBoolean("showAppOpenAds", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMainApp().setBackgroundEnabled(true);
        getMainApp().setListVisible(true);
        // Playback resumes only if the player was still loading when paused.
        if (RingtonePlayer.getInstance().isLoading())
            RingtonePlayer.getInstance().resume();
        OriginStorageManager.getInstance().resume();

        // The invite dialog shows only if the app was never rated, the receiver set the pending flag
        // and a feedback type; the flags are reset first so it shows once.
        if (!SettingsManager.getInstance().getBoolean("rate_app_key")
                && !getMainApp().getInviteShown()
                && getMainApp().getInvitePending() && !TextUtils.isEmpty(feedbackType)) {
            getMainApp().setInvitePending(false);
            getMainApp().setInviteShown(true);
            // The dialog appears 500 ms after resume through handler, and onDestroy cancels it if
            // the activity goes first.
            handler.postDelayed(showInviteTask, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isAppInForeground checks the process, not this activity, so switching between the app's
        // own screens does not set the flag.
        if (!isAppInForeground() && getMainApp().getBackgroundEnabled()) {
            // فقط عندما يكون داخل التطبيق و عند عودته تظهر الإعلانات.
            SettingsManager.getInstance().setBoolean("showAppOpenAds", true);
        }
    }

    /**
     * Scans running processes for this app's uid with IMPORTANCE_FOREGROUND. Any exception,
     * including a null process list, yields false.
     */
    private boolean isAppInForeground() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                if (appProcess.uid == getApplicationInfo().uid) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Returns true and opens DialogPermissionConfirm when write settings or storage are missing;
     * below M it returns false with no dialog.
     */
    protected boolean showPermissionConfirm() {
        boolean missing = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)
                    || !hasStoragePermissions(this)) {
                missing = true;
            }

            if (missing) {
                // Permission Check Dialog
                Intent confirmIntent = new Intent(this, DialogPermissionConfirm.class);
                startActivity(confirmIntent);
            }
        }

        return missing;
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private class InviteReceiver extends BroadcastReceiver {

        /**
         * The extra fills feedbackType, which onResume needs to be non-empty before it shows the
         * invite.
         */
        public void onReceive(Context context, Intent intent) {
            getMainApp().setInvitePending(true);
            feedbackType = intent.getStringExtra("TypeFeedbackKey");
        }
    }

    /**
     * Set by InviteReceiver; defaulted to "RateApp" when feedback is sent without one.
     */
    protected String feedbackType = null;

    /**
     * messages[0] is the feedback content and messages[1] the type; the class is static so it
     * holds no reference to the activity.
     */
    private static class FeedbackSendTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... messages) {
            RingtoneRepository.postReport(messages[0], "", messages[1]);
            return null;
        }
    }

    /**
     * Created with the constructing thread's Looper, which is the main thread for an activity.
     */
    private Handler handler = new Handler();
    private Runnable showInviteTask = this::showInviteDialog;

    private void showInviteDialog() {
        showRateDialog(1, null);
    }

    // dialogId: 1 invite, 2 rate, 3 rate on store, 4 feedback
    private void showRateDialog(int dialogId, Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView = null;
        LayoutInflater inflater = getLayoutInflater();
        if (dialogId == 1) {
            customView = inflater.inflate(R.layout.dialog_invite_rate_app, null);
            InviteRateAppLayout customLayout = (InviteRateAppLayout) customView;
            customLayout.setCallback(this);
        } else if (dialogId == 2) {
            customView = inflater.inflate(R.layout.dialog_rate_app, null);
            RateAppLayout customLayout = (RateAppLayout) customView;
            customLayout.setCallback(this);
        }  else if (dialogId == 3) {
            customView = inflater.inflate(R.layout.dialog_invite_rate_store, null);
            RateAppOnStoreLayout customLayout = (RateAppOnStoreLayout) customView;
            customLayout.setCallback(this);
        } else if (dialogId == 4) {
            customView = inflater.inflate(R.layout.dialog_feedback_app, null);
            FeedbackAppLayout customLayout = (FeedbackAppLayout) customView;
            customLayout.setCallback(this);
            customLayout.setRateStatus(bundle);
        }

        builder.setView(customView);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (dialogId == 1) {
            // The animation must be set before show; the background and size are applied after
            // show.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
        if (dialogId == 1) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            dialog.getWindow().setBackgroundDrawable(getDrawable(R.drawable.bg_dialog_rate_app));
            int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDialogAction(int rateResult, Bundle data) {
        if (null != dialog) {
            dialog.dismiss();
        }

        if (rateResult == 1) {
            // invite rating
            showRateDialog(2, null);
        }  else if (rateResult == 3) {
            // rate in store;
            AnalyticsTracker.getInstance().logEventWithValue("JumpToRateStore", 1);
            SettingsManager.getInstance().put("rate_app_key", true);
            RateDialog.openLink(this, getPackageName());
        } else if (rateResult == 2) {
            // data must be non-null for results 2 and 4.
            boolean rateOnStore = data.getBoolean("RateStarKey", false);
            Bundle bundleData = new Bundle();
            if (rateOnStore) {
                // rate on store
                AnalyticsTracker.getInstance().logEventWithValue("ShowDialogInviteRateStore", 1);
            } else {
                // feedback
                bundleData.putString("RateStatusKey",
                        data.getString("RateStatusKey"));
                bundleData.putInt("StarCountKey",
                        data.getInt("StarCountKey"));
                // Choosing feedback also marks the app rated, so onResume will not show the invite
                // again.
                SettingsManager.getInstance().put("rate_app_key", true);
                AnalyticsTracker.getInstance().logEventWithValue("ShowDialogFeedback", 1);
            }
            // On the store path bundleData is empty; only the feedback layout reads it.
            showRateDialog(rateOnStore ? 3 : 4,
                    bundleData);
        } else if (rateResult == 4) {
            // send feedback content
            String content = data.getString("FeedbackContentKey");
            if (TextUtils.isEmpty(feedbackType)) {
                feedbackType = "RateApp";
            }
            AppUtils.logMessage(">>>>> Feedback: " + content);
            AppUtils.logMessage(">>>>> Type: " + feedbackType);
            Toast.makeText(getApplicationContext(), R.string.title_popup_thank, Toast.LENGTH_LONG)
                    .show();
            // The thread pool executor lets several reports run in parallel rather than queueing
            // behind other AsyncTasks.
            new FeedbackSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content,
                    feedbackType);
        }
    }

    @Override
    public void onDialogDismiss(int dialogId) {
        if (null != dialog) {
            dialog.dismiss();
        }
    }
}
