/*
 * Shows one ringtone passed in as JSON, plays it, and lets the user set it as the call,
 * notification, alarm or contact ringtone, download or delete its file, or mark it as a favorite.
 * A button click stores the chosen type in pendingType and opens an unlock or confirm dialog
 * activity. Broadcasts from those dialogs reach the inner receivers, which go through permission
 * checks to applySettingType. prepareRingtone then builds a media URI, on the UI thread for a
 * local file or in SetRingtoneTask for an online one, and applyRingtoneUri writes it to the system
 * or contact. The success dialog's answer leads to a simulated incoming-call, alarm or SMS preview
 * and then to an invite dialog or an interstitial. Flags such as awaitingResult, unlockPending,
 * needUnlock and downloadAfterAd let onResume and the ad callbacks pick up a pending setting after
 * the user returns from another screen.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.ads.RewardedAdCallback;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmSetting;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmWatchAds;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogContactPermissionConfirm;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogInviteRewarded;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogSettingRingtoneSuccess;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogUnlockRingtone;
import com.nortalia.ringtone.forwhatsapp.event.Event;
import com.nortalia.ringtone.forwhatsapp.event.EventListener;
import com.nortalia.ringtone.forwhatsapp.event.Task;
import com.nortalia.ringtone.forwhatsapp.fragment.ListRingtoneFragment;
import com.nortalia.ringtone.forwhatsapp.list.RingtoneListAdapter;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.nortalia.ringtone.forwhatsapp.action.SettingType;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the click listener for the delete views and as the rewarded-ad callback. The setting
 * buttons use settingClickListener instead.
 */
public class DetailActivity extends BaseAdActivity implements OnClickListener, RewardedAdCallback {
    private Ringtone ringtone;
    private RingtonePlayer player;
    private ImageView playingStatusIcon, favoriteIcon;
    private TextView onlineText;
    private ProgressBar timeProgress;
    /**
     * Setting type chosen by the last setting click. It survives the dialog, permission and
     * contact-picker round trips and is cleared once applied. Being static, it is shared by every
     * instance of this activity.
     */
    private static SettingType pendingType;
    private View settingLayout, fakeCallContainer, fakeCallView, fakeAlarmContainer, fakeSmsContainer;
    private android.media.Ringtone preview;
    /**
     * Written by SetRingtoneTask on its worker thread and read in its onPostExecute to decide
     * whether the downloaded item goes into the download cache.
     */
    private static boolean downloadOk = true;
    private SetRingtoneTask ringtoneTask;
    /**
     * needUnlock is set by checkUnlockRequirement and makes a setting click open the unlock
     * dialog. unlockPending is true while that dialog is pending, and it stops onResume from
     * applying the pending setting.
     */
    private boolean needUnlock, unlockPending;
    /**
     * Keeps showInterstitial to one ad per activity. DialogResultReceiver finishes the activity on
     * the application's close broadcast only after an ad was shown.
     */
    boolean interstitialShown = false;
    /**
     * Type most recently applied with success. It picks which simulated screen showFakeCallScreen
     * shows and builds the invite key in showInviteOrExit.
     */
    private static SettingType currentType = SettingType.RINGTONE;
    /**
     * awaitingResult is set by resumeSetting so that onResume can finish the setting after the
     * user comes back from a permission or system-settings screen, and applySettingType clears it.
     * contactPickOpen stops the contact picker from being opened twice.
     */
    private boolean awaitingResult =false, contactPickOpen=false;
    /**
     * Media URI last applied. playPreview builds its preview Ringtone from it.
     */
    private Uri appliedUri=null;
    /**
     * Set when a reward is earned. The next onResume reopens the confirm flow and clears it.
     */
    private boolean downloadAfterAd=false;
    /**
     * True after the rewarded ad failed to load, so isDownloadUnlocked does not gate the download
     * on an ad that cannot be shown.
     */
    private boolean rewardUnlocked=false;
    /**
     * Default listen-count threshold. initContent replaces it with the stored "ad_count" value
     * when one exists.
     */
    private int adCountThreshold = 10;
    private DialogResultReceiver closeReceiver = null;
    /**
     * Contact chosen in the picker. pickContact clears it before each pick so an earlier choice is
     * not reused.
     */
    private static Uri contactUri = null;
    /**
     * Ids already sent by recordRingtoneId. addIfAbsent on this static list makes each id go out
     * at most once while the process lives.
     */
    private static CopyOnWriteArrayList<Integer> requestedIds= new CopyOnWriteArrayList<>();

    /**
     * Maps each setting icon and its label to the same type. bindSettingButtons stores the type as
     * the view's tag, so one listener serves all twelve views.
     */
    private static final SparseArray<SettingType> typeByViewId = new SparseArray<SettingType>() {{
        put(R.id.icon_set_call, SettingType.RINGTONE);
        put(R.id.text_set_call, SettingType.RINGTONE);
        put(R.id.icon_set_sms, SettingType.NOTIFICATION);
        put(R.id.text_set_sms, SettingType.NOTIFICATION);
        put(R.id.icon_set_alarm, SettingType.ALARM);
        put(R.id.text_set_alarm, SettingType.ALARM);
        put(R.id.icon_set_contact, SettingType.CONTACT_RINGTONE);
        put(R.id.text_set_contact, SettingType.CONTACT_RINGTONE);
        put(R.id.icon_download, SettingType.DOWNLOAD);
        put(R.id.text_download, SettingType.DOWNLOAD);
        put(R.id.icon_favorite, SettingType.FAVORITE);
        put(R.id.text_favorite, SettingType.FAVORITE);
    }};

    private void animateFakeCall(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_call));
    }

    private void animateFakeAlarm(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_alarm));
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail);
        // Resetting the player's current id makes the first play click start playback of this
        // ringtone instead of toggling whatever was loaded before.
        player = RingtonePlayer.getInstance();
        player.setCurrentId(-1);
        favoriteIcon = findViewById(R.id.icon_favorite);
        playingStatusIcon = findViewById(R.id.icon_playing_status);
        timeProgress = findViewById(R.id.progressBarTimeRing);
        onlineText = findViewById(R.id.text_set_online);
        onlineText.setVisibility(View.GONE);
        bindSettingButtons(findViewById(R.id.layout_detail_action));
        findViewById(R.id.layout_back_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows progress before leaving. onBackPressed hides it only on the path without
                // an interstitial.
                showProgress();
                onBackPressed();
            }
        });
        playingStatusIcon.setOnClickListener(playClickListener);
        // The ringtone arrives as JSON in the "ring_data" extra and is rebuilt with Gson, using
        // the type from Ringtone.getType().
        String json = getIntent().getStringExtra("ring_data");
        ringtone = new Gson().fromJson(json, Ringtone.getType());
        settingLayout = findViewById(R.id.layout_action_setting);
        // Online items get the disabled-looking background until they are downloaded.
        settingLayout.setBackgroundResource(ringtone.isOnline() ? R.drawable.bg_seting_default_disable : R.drawable.bg_seting_default);
        findViewById(R.id.icon_delete).setOnClickListener(this);
        findViewById(R.id.text_delete).setOnClickListener(this);
        refreshDownloadButton();
        List<Ringtone> favList = ListRingtoneFragment.getListFavorite(getApplicationContext());
        // The item counts as a favorite if it is flagged already or the stored favorites list
        // holds an equal item. The flag is then set so later toggles see it.
        if (ringtone.favorite() || favList.contains(ringtone)) {
            ringtone.favorite(true);
            favoriteIcon.setImageResource(R.drawable.favorite_pre);
        }
        setupFakeCallViews();
        // closeReceiver is kept in a field so finish and onDestroy can unregister it. The other
        // three receivers go through registerReceiverSafely.
        closeReceiver = new DialogResultReceiver();
        registerReceiver(closeReceiver, new IntentFilter("CloseDetailActivity"));
        registerReceiverSafely(new SettingConfirmReceiver(), new IntentFilter("SETTING_CONFIRM"));
        registerReceiverSafely(new UnlockResultReceiver(), new IntentFilter("UNLOCK_ITEM_INTENT"));
        registerReceiverSafely(new InviteRewardReceiver(), new IntentFilter("confirmWatchAds"));
        // The "isPlay" extra starts playback right away by running the play listener as if its
        // icon were clicked.
        if (getIntent().getBooleanExtra("isPlay", false)) {
            playClickListener.onClick(playingStatusIcon);
        }
        // The threshold must be read before checkUnlockRequirement, which compares the listen
        // count against it.
        adCountThreshold = SettingsManager.getInstance().getInt("ad_count", adCountThreshold);
        checkUnlockRequirement();
        AdsHelper.getRewardedAdManager().setCallback(this);
        // This hint toast appears only on the first opening, because the flag is stored right
        // after it is shown.
        if (!SettingsManager.getInstance().getBooleanWithDefault("show_toast_first_open", false)) {
            showToastWithDuration(R.string.toast_need_download, Toast.LENGTH_LONG);
            SettingsManager.getInstance().put("show_toast_first_open", true);
        }
    }

    /**
     * With no usable local file (null, empty or missing path), shows the download button and hides
     * delete. The download icon variant depends on whether the download is already unlocked. With
     * a file present, the buttons are swapped.
     */
    private void refreshDownloadButton() {
        if (ringtone.getFile() == null || ringtone.getFile().isEmpty() || !new File(ringtone.getFile()).exists()) {
            if (!isDownloadUnlocked()) {
                ((ImageView) findViewById(R.id.icon_download)).setImageResource(R.drawable.download);
            } else {
                ((ImageView) findViewById(R.id.icon_download)).setImageResource(R.drawable.icon_download_viewed_reward);
            }
            AppUtils.logMessage(">>>>>>>>>>>>>>>>isDontShowDialogWathAds(): " + isDownloadUnlocked());
            findViewById(R.id.icon_download).setVisibility(View.VISIBLE);
            findViewById(R.id.text_download).setVisibility(View.VISIBLE);
            findViewById(R.id.icon_delete).setVisibility(View.GONE);
            findViewById(R.id.text_delete).setVisibility(View.GONE);
        } else {
            // A file on disk means the item is treated as local, so settings apply without a
            // download.
            ringtone.isOnline(false);
            findViewById(R.id.icon_download).setVisibility(View.GONE);
            findViewById(R.id.text_download).setVisibility(View.GONE);
            findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.text_delete).setVisibility(View.VISIBLE);
        }
    }

    /**
     * An unlock is needed only for a ringtone not among the downloaded ones, and only once the
     * listen count exceeds the threshold. For example, with a threshold of 10 and a count of 11,
     * needUnlock becomes true and the count is reset.
     */
    private void checkUnlockRequirement() {
        List<Ringtone> cached = AppUtils.getDownloadedRingtones(this);
        if (!cached.contains(ringtone) && AppUtils.getListenCount() > adCountThreshold) {
            needUnlock = true;
            AppUtils.resetListenCount();
        }
    }

    /**
     * A local item gets its URI built and applied at once on the UI thread. An online item goes to
     * a background SetRingtoneTask behind a progress view. downloadOk and appliedUri are reset
     * first so values from an earlier run do not carry over.
     */
    private void prepareRingtone(Ringtone item, SettingType type) {
        if (!item.isOnline()) {
            Uri uri = insertRingtoneUri(item, type);
            applyRingtoneUri(uri, type, item);
        } else {
            downloadOk = true;
            appliedUri = null;
            showProgress();
            ringtoneTask = new SetRingtoneTask(this);
            ringtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SetRequest(item, type));
        }
    }

    /**
     * Runs after the confirm dialog approves. It branches on pendingType: the contact path opens
     * the picker once permissions are confirmed, and the other types apply at once unless
     * showPermissionConfirm puts up a prompt. awaitingResult lets onResume retry after that
     * prompt.
     */
    private void resumeSetting(SettingType type) {
        awaitingResult = true;
        if (pendingType == SettingType.CONTACT_RINGTONE) {
            contactPickOpen =false;
            if (checkPermissionsAndConfirm(true)) {
                pickContact();
            }
        } else {
            if (!showPermissionConfirm()) {
                applySettingType(type);
            }
        }
    }

    /**
     * Stops the preview, hides every simulated screen, and then goes on to the invite or exit
     * step.
     */
    private void dismissFakeCall() {
        playPreview(false);
        fakeCallContainer.setVisibility(View.GONE);
        fakeCallView.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        showInviteOrExit();
    }

    /**
     * One listener serves every dismiss target. It checks the id so that only the accept, decline
     * and container views close the preview.
     */
    private void setupFakeCallViews() {
        OnClickListener dismissListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.icon_accept_call || id == R.id.icon_decline_call || id == R.id.fake_call ||
                        id == R.id.container_fake_alarm || id == R.id.container_fake_sms) {
                    dismissFakeCall();
                }
            }
        };
        animateFakeCall(findViewById(R.id.icon_accept_call));
        animateFakeAlarm(findViewById(R.id.icon_fake_alarm));
        fakeCallContainer = findViewById(R.id.container_fake_call);
        fakeCallView = findViewById(R.id.fake_call);
        fakeCallView.setOnClickListener(dismissListener);
        fakeAlarmContainer = findViewById(R.id.container_fake_alarm);
        fakeAlarmContainer.setOnClickListener(dismissListener);
        fakeSmsContainer = findViewById(R.id.container_fake_sms);
        fakeSmsContainer.setOnClickListener(dismissListener);
        findViewById(R.id.icon_decline_call).setOnClickListener(dismissListener);
        findViewById(R.id.icon_accept_call).setOnClickListener(dismissListener);
    }

    /**
     * Makes the outer container visible, hides the three inner screens, then shows one of them by
     * currentType: ALARM shows the alarm screen, NOTIFICATION the SMS screen, and any other type
     * the call screen.
     */
    private void showFakeCallScreen() {
        fakeCallContainer.setVisibility(View.VISIBLE);
        fakeCallView.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        (currentType == SettingType.ALARM ? fakeAlarmContainer :
                currentType == SettingType.NOTIFICATION ? fakeSmsContainer : fakeCallView).setVisibility(View.VISIBLE);
    }

    /**
     * True when the rewarded ad failed to load, when "reward_count" is -1, or when this id is in
     * "list_id_ringtone", which onRewardEarned fills.
     */
    private boolean isDownloadUnlocked() {
        Set<String> ringIds = SettingsManager.getInstance().getStringSet("list_id_ringtone");
        int freeCount = SettingsManager.getInstance().getInt("reward_count", SettingsManager.defaultRewardCount);
        return rewardUnlocked || freeCount == -1 || ringIds.contains(ringtone.id().toString());
    }

    private void showInterstitial(boolean finishAfter) {
        if (!interstitialShown) {
            interstitialShown = true;
            AdsHelper.showInterstitial(finishAfter);
        }
    }

    private void showInviteOrExit() {
        // When the app was rated or the invite was shown an interstitial is shown; otherwise an
        // invite dialog is requested by broadcast with a key such as the success key plus the
        // ringtone id, and the activity closes.
        if (SettingsManager.getInstance().getBoolean("rate_app_key") || getMainApp().getInviteShown()) {
            showInterstitial(true);
        } else {
            // A fixed fallback id keeps the key well formed when no ringtone is loaded.
            String id = ringtone != null ? ringtone.id() : "1000000";
            String key = currentType.getSuccessKey() + "_" + id;
            Intent intent = new Intent("ShowDialogInviteReceiver");
            intent.putExtra("TypeFeedbackKey", key);
            getMainApp().sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Request code 103 is matched in onActivityResult, which applies the pending type to the
     * picked contact.
     */
    private void pickContact() {
        contactUri = null;
        contactPickOpen =true;
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 103);
    }

    /**
     * Builds the preview lazily from appliedUri. applyRingtoneUri clears it after each new setting
     * so it is rebuilt for the new URI. Loading in the shared player is cancelled so the two do
     * not play together.
     */
    private void playPreview(boolean start) {
        if (appliedUri != null && preview == null) {
            preview = RingtoneManager.getRingtone(this, appliedUri);
        }
        if (preview != null) {
            if (start && !preview.isPlaying()) {
                preview.play();
            } else {
                preview.stop();
            }
            RingtonePlayer.getInstance().cancelLoading();
        }
    }

    /**
     * Clears awaitingResult first so onResume does not run the same setting again. For online
     * items the type's label and a progress view are shown while the download runs. pendingType is
     * cleared only after prepareRingtone has been started.
     */
    private void applySettingType(SettingType type) {
        awaitingResult = false;
        if (type == null) return;
        if (ringtone.isOnline()) {
            onlineText.setText(getString(type.getLabelResId()));
            onlineText.setVisibility(View.VISIBLE);
            showProgress();
        }
        prepareRingtone(ringtone, type);
        pendingType = null;
    }

    /**
     * The picked contact is stored in contactUri, which applyRingtoneUri reads when it writes the
     * custom ringtone. Nothing runs without a pending type, and any failure is only logged.
     */
    private void applyContactResult(Intent data) {
        try {
            contactUri = data.getData();
            if (contactUri != null && pendingType != null) {
                prepareRingtone(ringtone, pendingType);
                pendingType = null;
            }
        } catch (Exception e) {
            AppUtils.logError(e, "Set Ringtone for Contact error");
        }
    }

    /**
     * A download that is already unlocked applies at once if storage permission is held. Otherwise
     * it requests permission 111, and onRequestPermissionsResult continues from there. A locked
     * download opens the watch-ads dialog. Every other type opens the setting confirm dialog, and
     * SettingConfirmReceiver continues on its approving SETTING_CONFIRM broadcast.
     */
    private void openConfirmDialog(SettingType type) {
        Intent intent;
        if (type == SettingType.DOWNLOAD) {
            if (isDownloadUnlocked()) {
                if (hasStoragePermissions(getApplicationContext())) {
                    applySettingType(type);
                    return;
                } else {
                    requestPermissions(111);
                    return;
                }
            } else {
                intent = new Intent(getApplicationContext(), DialogConfirmWatchAds.class);
            }
        } else {
            intent = new Intent(getApplicationContext(), DialogConfirmSetting.class);
        }
        startActivity(intent);
    }

    private void applyRingtoneUri(Uri uri, SettingType type, Ringtone item) {
        // A null URI is a failure except for a download of an item that is now local. Before
        // Android Q, insertRingtoneUri returns null for DOWNLOAD after saving the file.
        if (uri == null && (type != SettingType.DOWNLOAD || item.isOnline())) {
            showToast(type.getFailMessageResId());
            return;
        }
        // Non-download types write the system default for the type's ringtone kind, or the picked
        // contact's CUSTOM_RINGTONE column. They then record the type and URI, drop the old
        // preview, and open the success dialog.
        if (type != SettingType.DOWNLOAD) {
            try {
                if (type != SettingType.CONTACT_RINGTONE) {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type.getRingtoneType(), uri);
                } else {
                    if (contactUri != null) {
                        ContentValues values = new ContentValues(1);
                        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                        getContentResolver().update(contactUri, values, null, null);
                    }
                }
                currentType = type;
                appliedUri = uri;
                preview = null;
                Intent intent = new Intent(this, DialogSettingRingtoneSuccess.class);
                intent.putExtra("SETTING_CONFIRM_SUCCESS", type.getSuccessKey());
                startActivity(intent);
            } catch (Exception e) {
                showToast(type.getFailMessageResId());
                if (e instanceof SecurityException) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else {
            // A download only needs the success toast, fresh cached settings, the enabled
            // background and swapped buttons, since nothing is written to the system.
            showToast(type.getSuccessMessageResId());
            SettingsManager.getInstance().clearCachedValues();
            settingLayout.setBackgroundResource(R.drawable.bg_seting_default);
            refreshDownloadButton();
        }
        // Shared bookkeeping for every success: the id is stored under the type's preference key,
        // the event is tracked, the player's icons are reset, the change is announced, and the
        // item's metadata is saved.
        SettingsManager.getInstance().put(type.getPrefKey(), item.id());
        getMainApp().trackEventDetail("SetRingtone", "set_" + type.getName().toLowerCase(), item.id(), "1");
        player.setupIconView(null, null);
        AppUtils.notifyRingtoneChanged();
        AppUtils.saveRingtoneMetadata(getApplicationContext(), item);
    }

    private void bindSettingButtons(View root) {
        Typeface tf = AppUtils.getTypeface(getApplicationContext());
        for (int i = 0; i < typeByViewId.size(); i++) {
            bindSettingButton(root, typeByViewId.keyAt(i), typeByViewId.valueAt(i), tf);
        }
    }

    /**
     * Compares the ringtone's numeric id with the player's current id. A different id starts
     * playback with this progress bar and icon, and shows progress while an online file loads. The
     * same id toggles play and pause.
     */
    private OnClickListener playClickListener =new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ringtone != null) {
                int id = Integer.valueOf(ringtone.id());
                try {
                    if (player.getCurrentId() != id) {
                        player.play(ringtone, DetailActivity.this, timeProgress, (ImageView) view);
                        if (ringtone.isOnline()) {
                            showProgress();
                        }
                    } else {
                        player.togglePlayPause();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, "Ringtones", "error item click at ringtone:" + id);
                }
            }
        }
    };

    /**
     * The type stored as the tag is what settingClickListener reads. Only label views take the
     * typeface.
     */
    private void bindSettingButton(View root, int viewId, SettingType type, Typeface tf) {
        View view = root.findViewById(viewId);
        view.setTag(type);
        view.setOnClickListener(settingClickListener);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(tf);
        }
    }

    /**
     * The checks run in a set order. A missing ringtone is tracked and ignored, and FAVORITE
     * toggles at once with no dialogs. An online item needs a network, playback is paused or its
     * loading cancelled, and online items allow only DOWNLOAD. Only then is pendingType stored and
     * the unlock or confirm dialog opened.
     */
    private OnClickListener settingClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            SettingType type = (SettingType) view.getTag();
            // A view without a tag falls back to RINGTONE.
            if (type == null) type = SettingType.RINGTONE;
            if (ringtone == null) {
                getMainApp().trackEventDetail("SetRingtoneError", "set_" + type.getName().toLowerCase(), "error_ring_null", "1");
                return;
            }
            if (type == SettingType.FAVORITE) {
                showToast(toggleFavorite() ? type.getSuccessMessageResId() : type.getFailMessageResId());
                return;
            }
            if (ringtone.isOnline() && !InternetChecker.isOnline(getApplicationContext())) {
                showToast(R.string.msg_toast_connect_network);
                return;
            }
            if (RingtonePlayer.getInstance().isPlaying()) {
                RingtonePlayer.getInstance().pause();
            } else {
                RingtonePlayer.getInstance().cancelLoading();
            }
            if (ringtone.isOnline() && type != SettingType.DOWNLOAD) {
                showToast(R.string.toast_need_download);
                return;
            }
            pendingType = type;
            if (needUnlock) {
                openUnlockDialog();
            } else {
                openConfirmDialog(type);
            }
        }
    };

    private void openUnlockDialog() {
        // Set before the dialog opens so that onResume, which runs when the dialog returns, does
        // not apply the pending setting.
        unlockPending=true;
        startActivity(new Intent(this, DialogUnlockRingtone.class));
    }

    /**
     * Removing from the list tells whether the item was a favorite. If it was, it is unfavorited;
     * if not, it is added. The list, the id file and the fragment's copy are all updated, and the
     * new state is returned.
     */
    private boolean toggleFavorite() {
        boolean favorited;
        Context context = getApplicationContext();
        List<Ringtone> favorites = ListRingtoneFragment.getListFavorite(context);
        if (favorites.remove(ringtone)) {
            favorited = false;
            removeFavoriteId(context, ringtone.favorite(false).id());
            favoriteIcon.setImageResource(R.drawable.favorite);
        } else {
            favorited = true;
            favorites.add(ringtone.favorite(true));
            saveFavoriteId(context, ringtone.id());
            favoriteIcon.setImageResource(R.drawable.favorite_pre);
        }
        AppUtils.saveFavoriteList(context, favorites);
        ListRingtoneFragment.reloadListFavorite(favorites);
        return favorited;
    }

    private void showToast(final int messageRes) {
        showToastWithDuration(messageRes, Toast.LENGTH_SHORT);
    }

    /**
     * Posts to the UI thread, so background callbacks such as deleteListener can call it.
     */
    private void showToastWithDuration(final int messageRes, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), messageRes, duration).show();
            }
        });
    }

    @Override
    public void finish() {
        AppUtils.clearTempFiles();
        // Unregisters closeReceiver and clears the field so onDestroy does not unregister it a
        // second time.
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        player.removeListener(getClass().getSimpleName());
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the picker or a settings screen turns off app-open ads and the background
        // flag.
        SettingsManager.getInstance().setBoolean("showAppOpenAds", false);
        MainApplication.getInstance().setBackgroundEnabled(false);
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                if (checkPermissionsAndConfirm(false)) {
                    applyContactResult(data);
                } else {
                    showToastWithDuration(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        } else if (requestCode == 222) {
            // Code 222 returns from the write-settings screen. For a contact setting on Android Q
            // or later with write access, it opens the picker, or asks for permission 102 first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Settings.System.canWrite(this) && pendingType == SettingType.CONTACT_RINGTONE) {
                if (checkPermissionsAndConfirm(false)) {
                    pickContact();
                } else {
                    requestPermissions(102);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        MainApplication.getInstance().setBackgroundEnabled(false);
        if (RingtonePlayer.getInstance().isPlaying()) {
            RingtonePlayer.getInstance().stop();
            RingtonePlayer.getInstance().cancelLoading();
        }
        // When online with interstitials supported, the ad path is taken and the activity stays
        // until the ad flow closes it. Otherwise progress is hidden and the normal back handling
        // runs.
        if (InternetChecker.isOnline(this) && SettingsManager.getInstance().isInterSupported()) {
            showInterstitial(false);
        } else {
            hideProgress();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.icon_delete || id == R.id.text_delete) {
            confirmDelete();
        }
    }

    private void confirmDelete() {
        // Below Android Q, deleting needs storage permission. If requestPermissions returns false,
        // nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !requestPermissions(111)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops playback before deleting the file and clears the cached download
                        // and favorite lists so they are reloaded. It marks the item online with
                        // an empty path and tells the list observers before closing.
                        RingtonePlayer.getInstance().stop();
                        AppUtils.deleteRingtoneFile(getApplicationContext(), ringtone.getFile(), deleteListener);
                        AppUtils.cachedDownloads = null;
                        AppUtils.cachedFavorites = null;
                        ringtone.isOnline(true).file("");
                        for (EventListener observer : RingtoneListAdapter.getObservers()) {
                            observer.onEvent(new Event<>("updateDownload", ringtone));
                        }
                        finish();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        builder.show();
    }

    private Task deleteListener = new Task() {
        @Override
        public void execute() {
            showToast(R.string.delete_msg);
        }
    };

    @Override
    public void onDestroy() {
        AppUtils.clearTempFiles();
        // Cancels the running set task. The task also holds the activity only weakly.
        if (ringtoneTask != null) {
            ringtoneTask.cancel(true);
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SettingsManager.getInstance().setBoolean("showAppOpenAds", false);
        MainApplication.getInstance().setBackgroundEnabled(false);
        // For 111, a grant or an empty result applies the pending type if it is DOWNLOAD or
        // write-settings access is held. A denial with no pending type, or with DOWNLOAD pending,
        // returns without a toast.
        if (requestCode == 111) {
            if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingType != null) {
                    if (pendingType == SettingType.DOWNLOAD || Settings.System.canWrite(this)) {
                        applySettingType(pendingType);
                    }
                    return;
                }
            } else if (pendingType == null || pendingType == SettingType.DOWNLOAD) {
                return;
            }
        } else if (requestCode == 102) {
            // For 102, the picker opens only if it is not already open, a type is pending, and
            // permissions are confirmed.
            if ((grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && !contactPickOpen && pendingType != null && checkPermissionsAndConfirm(false)) {
                pickContact();
                return;
            }
        } else {
            return;
        }
        showToastWithDuration(R.string.permission_reject, Toast.LENGTH_LONG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After an earned reward, the confirm flow is reopened, falling back to DOWNLOAD, and the
        // flag is cleared so it runs once.
        if (downloadAfterAd) {
            openConfirmDialog(pendingType != null ? pendingType : SettingType.DOWNLOAD);
            downloadAfterAd = false;
        }
        AppUtils.clearTempFiles();
        // Finishes a setting left waiting for a permission screen, but not while the unlock dialog
        // is pending. Non-contact types need storage permission; the contact type opens the picker
        // unless it is already open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !unlockPending && awaitingResult && pendingType != null && Settings.System.canWrite(this)) {
            if (pendingType != SettingType.CONTACT_RINGTONE) {
                if (hasStoragePermissions(getApplicationContext())) {
                    applySettingType(pendingType);
                }
            } else if (!contactPickOpen && checkAllPermissions(false,false)) {
                pickContact();
            }
        }
    }

    // RewardedAdCallback
    @Override
    public void onRewardEarned(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
        // Adding the id to "list_id_ringtone" makes isDownloadUnlocked true for this ringtone from
        // now on. downloadAfterAd lets onResume continue the download.
        downloadAfterAd = true;
        needUnlock = unlockPending = false;
        Set<String> ids = SettingsManager.getInstance().getStringSet("list_id_ringtone");
        ids.add(ringtone.id().toString());
        SettingsManager.getInstance().setStringSet("list_id_ringtone", ids);
        refreshDownloadButton();
    }

    @Override
    public void onRewardLoaded() {
        // A loaded ad means the download is gated on it again.
        rewardUnlocked = false;
    }

    @Override
    public void onRewardLoadFailedCallback() {
        // With no ad to show, downloads are unlocked and the button icon is refreshed.
        rewardUnlocked = true;
        refreshDownloadButton();
    }

    /**
     * Handles "confirmWatchAds". Approval defaults to true. When no rewarded ad is shown, the
     * download goes ahead, or storage permission 111 is requested first. A decline without an
     * invite reward opens the invite dialog.
     */
    private class InviteRewardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean approved = intent.getBooleanExtra("isApproved", true);
            boolean rewarded = intent.getBooleanExtra("inviteRewarded", false);
            if (approved) {
                if (!AdsHelper.showRewardedAd()) {
                    if (hasStoragePermissions(getApplicationContext())) {
                        applySettingType(SettingType.DOWNLOAD);
                    } else {
                        requestPermissions(111);
                    }
                }
            } else if (!rewarded) {
                startActivity(new Intent(getApplicationContext(), DialogInviteRewarded.class));
            }
        }
    }

    /**
     * Routes on the "SendFrom" extra. The application's message finishes the activity once an
     * interstitial was shown. An approving generic dialog leads to checkPermissions, and an
     * approving contact-permission dialog asks for 102. From the success dialog, an approval plays
     * the simulated preview and a decline goes to invite or exit unless an unlock is pending.
     * Other senders are ignored; the remaining cases fall through to the reject toast.
     */
    private class DialogResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainApplication.getInstance().setBackgroundEnabled(false);
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("MainApplication")) {
                if (interstitialShown) {
                    finish();
                }
                return;
            } else if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                if (intent.getBooleanExtra("isApproved", false)) {
                    checkPermissions();
                    return;
                }
            } else {
                if (DialogContactPermissionConfirm.class.getSimpleName().equalsIgnoreCase(sendFrom)) {
                    if (intent.getBooleanExtra("isApproved", false) && pendingType == SettingType.CONTACT_RINGTONE) {
                        requestPermissions(102);
                        MainApplication.getInstance().setBackgroundEnabled(false);
                        return;
                    }
                } else if (!DialogSettingRingtoneSuccess.class.getSimpleName().equals(sendFrom)) {
                    return;
                } else {
                    if (intent.getBooleanExtra("isApproved", false)) {
                        AnalyticsTracker.getInstance().logEventWithValue("TryNewRingtone", 1);
                        showFakeCallScreen();
                        playPreview(true);
                        return;
                    } else if (needUnlock) {
                        return;
                    } else {
                        showInviteOrExit();
                        return;
                    }
                }
            }
            showToastWithDuration(R.string.permission_reject, Toast.LENGTH_LONG);
        }
    }

    private class UnlockResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            boolean approved = intent.getBooleanExtra("isApproved", false);
            // A declined unlock dialog stops onResume from continuing the pending setting; an
            // approved one shows the rewarded ad (its reward unlocks) or, with no ad, unlocks now.
            if (DialogUnlockRingtone.class.getSimpleName().equals(sendFrom) && !approved) {
                awaitingResult = false;
            } else if (DialogUnlockRingtone.class.getSimpleName().equals(sendFrom) && !AdsHelper.showRewardedAd()) {
                needUnlock = unlockPending = false;
                openConfirmDialog(pendingType);
            }
        }
    }

    private class SettingConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "isApproved" extra counts as approval.
            if (intent.getBooleanExtra("isApproved", true) && pendingType != null) {
                resumeSetting(pendingType);
            }
        }
    }

    /**
     * Ids are stored as one comma-delimited string with commas at both ends. For example, an empty
     * store with id 42 gives ",42,", and adding 7 then gives ",42,7,". Doubled commas are
     * collapsed and spaces removed.
     */
    private synchronized boolean saveFavoriteId(Context context, String id) {
        String saved = ListRingtoneFragment.getDataIdFavorite(context);
        if (AppUtils.isEmpty(saved)) saved = ",";
        String updated = ((saved + id) + ",").replaceAll(",,", ",").replaceAll(" ", "");
        ListRingtoneFragment.dataIdFavorite = updated;
        return AppUtils.writeTextFile(context, "id_favorite.txt", updated);
    }

    private synchronized boolean removeFavoriteId(Context context, String id) {
        String saved = ListRingtoneFragment.getDataIdFavorite(context);
        // The surrounding commas keep id 4 from matching inside 42: removing 42 from ",42,7,"
        // leaves ",7,". The file is written only when something changed, and an unchanged string
        // returns true.
        String updated = saved.replace("," + id + ",", ",");
        if (!saved.equals(updated)) {
            ListRingtoneFragment.dataIdFavorite = updated;
            return AppUtils.writeTextFile(context, "id_favorite.txt", updated);
        }
        return true;
    }

    /**
     * Ids that are not positive or do not parse are skipped. For the rest, a background task
     * requests the tag URL built for the id.
     */
    private void recordRingtoneId(String id) {
        Integer value = parseIntOrZero(id);
        if (value > 0 && requestedIds.addIfAbsent(value)) {
            new FavoriteSaveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        }
    }

    /**
     * Any parse failure, such as null, non-numeric text or overflow, yields 0.
     */
    private static Integer parseIntOrZero(String s) {
        Integer result = 0;
        try {
            result = Integer.valueOf(s);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * On Android Q and later the URI comes from AppUtils.createMediaUri. On older versions the
     * file is written first, and the item is switched to local with the file's path.
     */
    private Uri insertRingtoneUri(Ringtone item, SettingType type) {
        if (type == null) return null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return AppUtils.createMediaUri(getApplicationContext(), item);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
            // One boolean column per SettingType, true only for the column that matches the
            // requested type. For ALARM, the alarm type's column is true and every other column
            // false.
            for (SettingType t : SettingType.values()) {
                values.put(t.getColumnName(), t.getColumnName().equals(type.getColumnName()));
            }
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            File saved = AppUtils.createRingtoneFile(getApplicationContext(), item, type);
            if (saved == null) return null;
            item.setFile(saved.getPath()).isOnline(false).getHash();
            // A download needs only the saved file, so null is returned on purpose.
            // applyRingtoneUri accepts null for that case.
            if (type == SettingType.DOWNLOAD) return null;
            values.put(MediaStore.Audio.AudioColumns.ARTIST, "tones.example");
            values.put(MediaStore.Audio.Media.DATA, saved.getAbsolutePath());
            values.put(MediaStore.Audio.Media.TITLE, saved.getName());
            values.put(MediaStore.Audio.Media.SIZE, saved.length());
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // An existing MediaStore row with the same file path is updated and its id reused;
            // otherwise a new row is inserted. The cursor is closed on both paths.
            Cursor cursor = getContentResolver().query(collection, null, "_data=?", new String[]{saved.getAbsolutePath()}, null);
            Uri result;
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                result = ContentUris.withAppendedId(collection, Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                getContentResolver().update(collection, values, "_data=?", new String[]{saved.getAbsolutePath()});
                getContentResolver().update(result, values, null, null);
            } else {
                result = getContentResolver().insert(collection, values);
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            AppUtils.logError(e, "DetailActivity", "Exception");
        }
        return null;
    }

    /**
     * Holds the activity weakly so a pending request does not keep it alive. The request is
     * skipped if the activity is gone, and the response is not used.
     */
    private static class FavoriteSaveTask extends AsyncTask<String, Void, Void> {
        private WeakReference<DetailActivity> activityRef;

        public FavoriteSaveTask(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... ids) {
            Activity activity = activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                RingtoneRepository.fetchText(RequestConfig.getInstance().createSearchFactory().createTagRequest(ids[0]).getUrl());
            }
            return null;
        }
    }

    /**
     * setting is captured in doInBackground so onPostExecute knows which type to apply.
     * doInBackground stores the built URI straight into the activity's appliedUri from the worker
     * thread.
     */
    private static class SetRingtoneTask extends AsyncTask<SetRequest, Integer, Ringtone> {
        private SettingType setting;
        private WeakReference<DetailActivity> activityRef;

        public SetRingtoneTask(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Ringtone doInBackground(SetRequest... requests) {
            DetailActivity activity = activityRef.get();
            if (activity == null) return null;
            try {
                SetRequest request = requests[0];
                this.setting = request.setting;
                Ringtone item = request.ringtone;
                activity.appliedUri = activity.insertRingtoneUri(item, request.setting);
                // insertRingtoneUri logs and swallows its errors; an item still online was not saved.
                downloadOk = !item.isOnline();
                return item;
            } catch (Exception e) {
                AppUtils.logError(e);
                downloadOk = false;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Ringtone result) {
            DetailActivity activity = activityRef.get();
            if (activity != null && result != null) {
                try {
                    activity.hideProgress();
                    activity.onlineText.setVisibility(View.GONE);
                    // A successful download adds a local clone to "RINGTONE_CACHE_DATA" with index
                    // set to the set size plus one (three entries give index 4). It clears the
                    // cached download list and tells list observers.
                    if (setting == SettingType.DOWNLOAD && downloadOk) {
                        SettingsManager pref = SettingsManager.getInstance();
                        Set<String> cache = pref.getStringSetWithDefault("RINGTONE_CACHE_DATA", new HashSet<>());
                        cache.add(result.clone().isOnline(false).setIndex(cache.size() + 1).toString());
                        pref.setStringSet("RINGTONE_CACHE_DATA", cache);
                        AppUtils.cachedDownloads = null;
                        for (EventListener observer : RingtoneListAdapter.getObservers()) {
                            observer.onEvent(new Event<>("updateDownload", result));
                        }
                    }
                    // Applies when a URI was built, or for a download that left the item local.
                    // Only then is the id recorded. Anything else shows the type's fail toast.
                    if (activity.appliedUri != null || (setting == SettingType.DOWNLOAD && !result.isOnline())) {
                        activity.applyRingtoneUri(activity.appliedUri, setting, result);
                        activity.recordRingtoneId(result.id());
                    } else {
                        activity.showToast(setting.getFailMessageResId());
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, "DetailActivity", "Process set ringtone error: ");
                }
            }
        }
    }

    /**
     * Pairs the item with its type as the single argument that the executor passes to
     * SetRingtoneTask.
     */
    private class SetRequest {
        public Ringtone ringtone;
        private SettingType setting;

        private SetRequest(Ringtone ringtone, SettingType setting) {
            this.ringtone = ringtone;
            this.setting = setting;
        }
    }
}
