/*
 * Plays one ringtone at a time through a single shared MediaPlayer, reached through getInstance.
 * play records the ringtone, picks a local file or an online source, and posts a PlayerStarter to
 * a background HandlerThread that prepares the player asynchronously. When preparation ends,
 * playback starts and a 600 ms progress loop runs; a 10-second CountDownTimer and the error
 * listener instead fall back to PlayUrlTask, which switches the storage domain and prepares again.
 * Player work runs on the background thread, while view updates and PlaybackListener callbacks are
 * posted to the main looper, with the loading and started flags carrying state between them.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RingtonePlayer {

    /**
     * Created lazily by postToMain and cleared by release; every view change and listener callback
     * goes through it.
     */
    private Handler mainHandler = null;
    private HandlerThread playerThread;
    /**
     * Bound to playerThread's looper on first use by getPlayerHandler.
     */
    private Handler threadHandler;
    /**
     * Kept so a newer request can remove a still-pending runnable before posting its own.
     */
    private Runnable startTask = null;
    private PlayerStarter prepareTask = null;
    private Ringtone currentRingtone = null;

    private Runnable progressTask;
    private MediaPlayer mediaPlayer;
    private String sourcePath;
    private ImageView iconView;
    /**
     * -1 means no ringtone; set from the ringtone id in setupPlayback and cleared by stop.
     */
    private int currentId = -1;
    /**
     * Set while a ringtone is being prepared or a play or pause action is pending; onPrepared
     * starts playback only while it is true, and cancelLoading resets the UI only while it is
     * true.
     */
    private boolean loading = false;
    /**
     * setupPlayback sets this before the player has really started, so from Lollipop on isPlaying
     * reports true during preparation.
     */
    private boolean started = false;
    private boolean acceptNextPlay = true;
    /**
     * Keyed by a caller-chosen string, so adding under an existing key replaces the earlier
     * listener.
     */
    private Map<String, PlaybackListener> listeners = new HashMap<>();
    private ProgressBar progressBar;

    private void resetProgress() {
        // The bar is captured before posting, so the reset reaches the bar shown now even if
        // setupIconView swaps it before the runnable runs.
        final ProgressBar bar = this.progressBar;
        if (bar != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    bar.setProgress(0);
                    bar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The exception goes to Crashlytics only when it is non-null, the path is non-empty and play
     * logging is enabled, so the timeout and network-abort calls, which pass an empty path and
     * null, never log.
     */
    private void handleError(String path, Exception ex) {
        cancelLoading();
        notifyState(PlayState.ERROR);

        if (ex != null && !TextUtils.isEmpty(path) && SettingsManager.getInstance().isLogPlayEnabled()) {
            CountryException countryException = new CountryException("Play error: " + path + "\n", ex);
            com.crashlytics.android.Crashlytics.logException(countryException);
        }
    }

    /**
     * With the play-handler setting on, start is posted to the player thread, replacing any start
     * not yet run; otherwise it runs on the calling thread. onPlayStarted runs at once either way,
     * so listeners can hear PLAY before a posted start has executed.
     */
    private synchronized void startPlayback() {
        if (SettingsManager.getInstance().isPlayHandlerEnabled()) {
            if (startTask != null) {
                getPlayerHandler().removeCallbacks(startTask);
            }
            startTask = new Runnable() {
                @Override
                public void run() {
                    RingtonePlayer.getInstance().mediaPlayer.start();
                    showProgressBar();
                }
            };
            getPlayerHandler().post(startTask);
        } else {
            mediaPlayer.start();
            showProgressBar();
        }
        onPlayStarted();
    }

    /**
     * Each pass sets the icon and reposts the ProgressUpdater 600 ms later; the chain ends once
     * isPlaying turns false, which stop causes by clearing started. At one unit per 100 ms, each
     * step moves the bar about 6 units.
     */
    private void scheduleProgressUpdate() {
        if (isPlaying()) {
            if (progressTask == null) {
                progressTask = new ProgressUpdater(this);
            }
            updateIcon(PlayState.PLAY);
            if (playerThread != null) {
                getPlayerHandler().postDelayed(progressTask, 600);
            }
        }
    }

    /**
     * Runs on the shared thread-pool executor, so the lookup does not queue behind other
     * AsyncTasks.
     */
    private static void runSourceLookup() {
        new PlayUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * synchronized so two threads cannot each create a main handler.
     */
    private synchronized void postToMain(Runnable runnable) {
        Handler handler = null;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        handler = mainHandler;

        if (handler != null) handler.post(runnable);
    }

    private void beginLoading() {
        loading = true;
    }

    private void endLoading() {
        loading = false;
    }

    /**
     * NORMAL is the idle state and is reported to listeners as onStop.
     */
    public enum PlayState {
        BEFORE_PLAY, PLAY, PAUSE, NORMAL, ERROR;
    }

    /**
     * The maximum comes from getDuration, so maximum and progress share the 100 ms unit;
     * exceptions are printed rather than thrown on the main thread.
     */
    private void showProgressBar() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setMax(getDuration());
                        scheduleProgressUpdate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Used by the timeout, the error listener and failed online setup to retry through the domain
     * switch.
     */
    static void restartPlayback() {
        runSourceLookup();
    }

    /**
     * Stops the current ringtone or, if none plays, cancels a pending load, then sets loading and
     * started before any preparation. A passed view replaces the stored one only when non-null.
     */
    private void setupPlayback(Ringtone ringtone, ProgressBar progressBar, ImageView iconView, Context context) {
        if (isPlaying()) {
            stop();
        } else {
            cancelLoading();
        }
        beginLoading();
        started = true;

        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        if (progressBar != null) {
            this.progressBar = progressBar;
        }
        if (iconView != null) {
            this.iconView = iconView;
        }

        currentId = -1;

        // An id that does not parse as an integer is logged and leaves currentId at -1.
        try {
            setCurrentId(Integer.valueOf(ringtone.id()));
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        // Falls back to the online URL when there is no local file or it has been removed
        if (AppUtils.isEmpty(this.sourcePath = ringtone.getFile()) || ringtone.isOnline()) {
            this.sourcePath = ringtone.isOnline(true).getUrl();
        } else {
            File sourceFile = new File(this.sourcePath);
            // A stored path whose file is gone is cleared on the ringtone itself, so later plays
            // go online directly.
            if (!sourceFile.exists()) {
                this.sourcePath = ringtone.setFile("").isOnline(true).getUrl();
            }
        }
        // Stored before BEFORE_PLAY so notifyState captures it; PlayerStarter reads it from here
        // when it runs.
        this.currentRingtone = ringtone;
        notifyState(PlayState.BEFORE_PLAY);
    }

    private void onPlayStarted() {
        updateIcon(PlayState.PLAY);
        showProgressBar();
        notifyState(PlayState.PLAY);
    }

    /**
     * The ringtone is captured now, but listeners are called later on the main thread, each with
     * the one callback matching the state. An exception from one listener ends the loop, so later
     * listeners miss that event.
     */
    private void notifyState(PlayState state) {
        Ringtone ringtone = this.currentRingtone;
        postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    for (PlaybackListener listener : listeners.values()) {
                        if (state == PlayState.BEFORE_PLAY) {
                            listener.onBeforePlay(ringtone);
                        }

                        if (state == PlayState.PLAY) {
                            listener.onPlay(ringtone);
                        }

                        if (state == PlayState.PAUSE) {
                            listener.onPause(ringtone);
                        }

                        if (state == PlayState.NORMAL) {
                            listener.onStop(ringtone);
                        }

                        if (state == PlayState.ERROR) {
                            listener.onError(ringtone);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private RingtonePlayer() {
        mediaPlayer = new MediaPlayer();
        // Natural completion stops playback and reports NORMAL to listeners.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop();
                notifyState(PlayState.NORMAL);
            }
        });
        // Android 8.0 and later route audio through AudioAttributes carrying the legacy music
        // stream; earlier versions set the music stream type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
            );
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // Background priority keeps player work from competing with the main thread.
        playerThread = new HandlerThread("ThePlayerThread", Process.THREAD_PRIORITY_BACKGROUND);
        playerThread.start();
    }

    private static RingtonePlayer instance;

    /**
     * synchronized so concurrent first calls build one player; after release the next call builds
     * a new one.
     */
    public static synchronized RingtonePlayer getInstance() {
        if (instance == null) {
            instance = new RingtonePlayer();
        }
        return instance;
    }

    /**
     * Returns null once release has cleared playerThread.
     */
    private synchronized Handler getPlayerHandler() {
        if (threadHandler == null && playerThread != null) {
            threadHandler = new Handler(playerThread.getLooper());
        }
        return threadHandler;
    }

    public int getCurrentId() {
        return currentId;
    }

    public boolean isPlaying() {
        // Any exception from the player query reads as not playing.
        try {
            // From Lollipop on the tracked flag is used instead of querying the player
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return this.started;
            } else {
                return mediaPlayer.isPlaying();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Acts only while loading is set; togglePlayPause sets it before calling here. The pause
     * itself is posted to the player thread and runs only if still playing then, while PAUSE is
     * reported and the icon changed at once.
     */
    public void pause() {
        if (!this.loading) return;
        beginLoading();

        getPlayerHandler().post(new Runnable() {
            public void run() {
                if (isPlaying()) {
                    started = false;
                    mediaPlayer.pause();
                }
            }
        });
        notifyState(PlayState.PAUSE);
        updateIcon(PlayState.PAUSE);
    }

    public void togglePlayPause() {
        beginLoading();
        if (isPlaying()) {
            pause();
        } else {
            // started is cleared first, so isPlaying stays false until the posted start has run;
            // that runnable then sets started and reports PLAY.
            started = false;
            getPlayerHandler().post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                    started = true;
                    onPlayStarted();
                    showProgressBar();
                }
            });
        }
    }

    /**
     * A call made while acceptNextPlay is false is swallowed once and only resets the flag. The retry
     * path in PlayerStarter calls play() and then clears the flag, so the next play() request
     * after that retry is dropped.
     */
    public synchronized void play(Ringtone ringtone, Activity activity, ProgressBar progressBar, ImageView iconView) {
        if (!acceptNextPlay) {
            acceptNextPlay = true;
            return;
        }
        setupPlayback(ringtone, progressBar, iconView, activity);
        if (prepareTask != null) {
            getPlayerHandler().removeCallbacks(prepareTask);
        }
        prepareTask = new PlayerStarter(activity);
        getPlayerHandler().post(prepareTask);
    }

    /**
     * Does nothing while playing; otherwise resumes through togglePlayPause.
     */
    public void resume() {
        if (!isPlaying()) {
            togglePlayPause();
        }
    }

    public void removeListener(String key) {
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }

    /**
     * currentId is cleared at once, the player stop and reset are posted to the player thread, and
     * queued progress, start and prepare runnables are removed so they do not run for the old
     * ringtone. cancelLoading then resets the bar and icon.
     */
    public void stop() {
        currentId = -1;
        if (isPlaying()) {
            started = false;
            getPlayerHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    } catch (Exception ex) {
                        AppUtils.logError(ex);
                    }
                }
            });
        }
        if (progressTask != null) {
            getPlayerHandler().removeCallbacks(progressTask);
        }
        if (startTask != null) {
            getPlayerHandler().removeCallbacks(startTask);
            startTask = null;
        }
        if (prepareTask != null) {
            getPlayerHandler().removeCallbacks(prepareTask);
            prepareTask = null;
        }
        cancelLoading();
    }

    /**
     * Rebinds the views; while a ringtone is loading, the new bar is shown at once.
     */
    public void setupIconView(ProgressBar progressBar, ImageView imageView) {
        this.iconView = imageView;
        this.progressBar = progressBar;
        if (this.loading && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setCurrentId(int id) {
        this.currentId = id;
    }

    /**
     * For the list status icon, PLAY or PAUSE shows the playing icon and any other state shows the
     * normal icon for online ringtones or the download icon otherwise; other views show the big
     * playing icon only for PLAY. Nothing happens without a view and a current ringtone.
     */
    public void updateIcon(PlayState state) {
        if (this.iconView != null && this.currentRingtone != null) {
            int iconRes = R.drawable.icon_ringtone;
            if (this.iconView.getId() == R.id.icon_list_ringtone_status) {
                iconRes = (PlayState.PAUSE.equals(state) || PlayState.PLAY.equals(state)) ? R.drawable.icon_playing : this.currentRingtone.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download;
            } else {
                if (PlayState.PLAY.equals(state)) {
                    iconRes = R.drawable.icon_playing_big;
                }
            }
            final ImageView imageView = this.iconView;
            final int shownIconRes = iconRes;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(shownIconRes);
                }
            });
        }
    }

    public void addListener(String key, PlaybackListener listener) {
        listeners.put(key, listener);
    }

    /**
     * Acts only while loading is set, so repeated calls reset the bar and icon once.
     */
    public void cancelLoading() {
        if (this.loading) {
            endLoading();
            resetProgress();
            updateIcon(PlayState.NORMAL);
        }
    }

    /**
     * Clearing instance makes the next getInstance() build a new player and a new player thread.
     * The old HandlerThread is quit.
     */
    public synchronized void release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Views and the ringtone are dropped so the released object holds no reference to
            // them.
            progressBar = null;
            iconView = null;
            currentRingtone = null;
            progressTask = null;
            if (playerThread != null) {
                playerThread.quit();
            }
            playerThread = null;
            threadHandler = null;
            mainHandler = null;
            instance = null;
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Returns tenths of a second: 12,345 ms becomes 123 by integer division. Any exception gives
     * 0.
     */
    public int getPosition() {
        try {
            return this.mediaPlayer.getCurrentPosition() / 100;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same unit as getPosition, so a 30,000 ms ringtone gives a bar maximum of 300.
     */
    public int getDuration() {
        try {
            return this.mediaPlayer.getDuration() / 100;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Callbacks arrive on the main thread through notifyState, one per reported state.
     */
    public interface PlaybackListener {
        void onPause(Ringtone ringtone);

        void onPlay(Ringtone ringtone);

        void onStop(Ringtone ringtone);

        void onError(Ringtone ringtone);

        void onBeforePlay(Ringtone ringtone);
    }

    // Gives up on preparation after 10 seconds and retries via the source lookup
    private static class PlayerCountDownTimer extends CountDownTimer {
        /**
         * One timer is shared by all preparations, so starting one cancels the previous.
         */
        private static PlayerCountDownTimer instance;

        public static void cancelTimer() {
            if (instance != null) {
                instance.cancel();
            }
        }

        public static void startTimer() {
            // The timer of an earlier ringtone that is still preparing is dropped.
            cancelTimer();
            // 10,000 ms in total with 1,000 ms ticks, so onTick logs about ten times before
            // onFinish.
            instance = new PlayerCountDownTimer(10000, 1000);
            instance.start();
        }

        public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * handleError with an empty path and no exception logs nothing, cancels the load and
         * reports ERROR; the retry follows only while a ringtone is current.
         */
        public void onFinish() {
            RingtonePlayer player = RingtonePlayer.getInstance();
            try {
                player.handleError("", null);
                if (player.currentRingtone != null) {
                    // handleError cleared loading, which onPrepared needs to start the retried source.
                    player.beginLoading();
                    RingtonePlayer.restartPlayback();
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, "PlayerCountDownTimer.onFinish()");
                player.handleError(player.currentRingtone.getUrl(), ex);
            }
        }

        /**
         * Logs the remaining milliseconds and the thread name on each tick.
         */
        public void onTick(long millisUntilFinished) {
            AppUtils.logMessage("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName());
        }
    }

    /**
     * Posted on the player thread; the weak reference does not keep the player alive.
     */
    private static class ProgressUpdater implements Runnable {
        private WeakReference<RingtonePlayer> playerRef;

        public ProgressUpdater(RingtonePlayer ringtonePlayer) {
            playerRef = new WeakReference<>(ringtonePlayer);
        }

        public void run() {
            RingtonePlayer ringtonePlayer = playerRef.get();
            if (ringtonePlayer != null) {
                if (ringtonePlayer.progressBar != null) {
                    ringtonePlayer.progressBar
                            .setProgress(ringtonePlayer.getPosition());
                }
                ringtonePlayer.scheduleProgressUpdate();
            }
        }
    }

    /**
     * Posted by play; it holds the activity weakly and does nothing if the activity is gone or no
     * ringtone is current.
     */
    private static class PlayerStarter implements Runnable {
        public PlayerStarter(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Aborts only for online ringtones below Lollipop with no connection. loading is set
         * before handleError because the cancelLoading inside it resets the bar and icon only
         * while loading is true.
         */
        private boolean shouldAbortForNetwork(Activity activity, RingtonePlayer player, Ringtone ringtone) {
            if (!ringtone.isOnline() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || InternetChecker.checkInternet(activity, true)) {
                return false;
            } else {
                player.beginLoading();
                player.handleError("", null);
                return true;
            }
        }

        private WeakReference<Activity> activityRef;

        @Override
        public void run() {
            Activity activity = activityRef.get();
            final RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            final Ringtone ringtone = ringtonePlayer.currentRingtone;
            if (activity != null && ringtone != null) {
                try {
                    RingtonePlayer.getInstance().mediaPlayer.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The timer starts before the source is set, so returning below for an unready
                // activity still leaves the 10-second retry pending.
                PlayerCountDownTimer.startTimer();
                try {
                    if (!AppUtils.isActivityReady(activity))
                        return;
                    try {
                        ringtonePlayer.mediaPlayer.reset();
                    } catch (Exception ex) {
                        AppUtils.logError(ex);
                    }
                    MediaPlayer mediaPlayer = ringtonePlayer.mediaPlayer;
                    if (ringtone.isOnline()) {
                        // Online sources are rebuilt through RequestConfig's search request from
                        // the stored URL rather than used as stored.
                        String pathPlaySource = RequestConfig.getInstance().createSearchFactory().createSearchRequest(ringtonePlayer.sourcePath).getUrl();
                        AppUtils.logMessage(">>>>>>>>>>>>>>pathPlaySource: " + pathPlaySource);
                        mediaPlayer.setDataSource(pathPlaySource);
                    } else {
                        // On Android 10 and later local ringtones open through a content URI from
                        // AppUtils; earlier versions use a file URI from sourcePath.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri uriPlaySource = AppUtils.getRingtoneUri(activity, ringtone);
                            ringtonePlayer.mediaPlayer.setDataSource(activity, uriPlaySource);
                        } else {
                            mediaPlayer.setDataSource(activity, Uri.fromFile(new File(ringtonePlayer.sourcePath)));
                        }
                    }
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // Preparation is done, so the timeout is cancelled; playback starts
                            // only if loading survived, so a stop or cancel during preparation
                            // keeps it silent.
                            PlayerCountDownTimer.cancelTimer();
                            if (ringtonePlayer.loading && !shouldAbortForNetwork(activityRef.get(), ringtonePlayer, ringtone)) {
                                ringtonePlayer.startPlayback();
                            }
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        // Each PlayerStarter run creates a new listener, so each play gets one
                        // domain retry.
                        private boolean retried;

                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            PlayerCountDownTimer.cancelTimer();
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call the completion listener and the stop/NORMAL
                            // notification is not sent for a failed source. The source is retried
                            // once, on the other domain; a second error stops with ERROR.
                            if (ringtonePlayer.isPlaying() && !shouldAbortForNetwork(activityRef.get(), ringtonePlayer, ringtone)) {
                                if (!retried) {
                                    retried = true;
                                    RingtonePlayer.restartPlayback();
                                } else {
                                    ringtonePlayer.stop();
                                    ringtonePlayer.handleError("", null);
                                }
                            }
                            return true;
                        }
                    });
                    mediaPlayer.prepareAsync();
                    // From Lollipop on shouldAbortForNetwork skips the connection check, so it is
                    // made here after preparation begins; without a connection the timeout is
                    // cancelled and loading stays set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ringtone.isOnline() && !InternetChecker.checkInternet(activity, true)) {
                        ringtonePlayer.beginLoading();
                        PlayerCountDownTimer.cancelTimer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PlayerCountDownTimer.cancelTimer();
                    if (ringtone == null) return;
                    if (!ringtone.isOnline()) {
                        // The local file could not be played: drop it and retry from the online source
                        try {
                            File file = new File(ringtone.getFile());
                            if (file.exists())
                                file.delete();
                        } catch (Exception e2) {
                        }
                        ringtone.setFile("").isOnline(true).getUrl();
                        // play is re-entered from the player thread with the stored views and
                        // queues a new PlayerStarter for the online source.
                        ringtonePlayer.play(ringtone, activity, ringtonePlayer.progressBar, ringtonePlayer.iconView);
                        ringtonePlayer.acceptNextPlay = false;
                    } else {
                        // A failed online setup goes straight to the domain-switching lookup.
                        RingtonePlayer.restartPlayback();
                    }
                }
            }
        }
    }

    /**
     * doInBackground only switches the domain and posts the new preparation to the player thread,
     * so its result says whether that switch and posting succeeded, not whether playback works.
     */
    private static class PlayUrlTask extends AsyncTask<String, Integer, Boolean> {
        private Exception error;
        /**
         * Starts empty, so a failure before the URL is resolved reaches handleError with an empty
         * path and is not logged.
         */
        private String resolvedUrl = "";

        @Override
        protected Boolean doInBackground(String... strings) {
            RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            try {
                if (ringtonePlayer.mediaPlayer.isPlaying()) {
                    ringtonePlayer.mediaPlayer.stop();
                }
                // Switches to the other domain when the resolved URL already uses the current one
                if ((resolvedUrl = RequestConfig.getInstance()
                        .createSearchFactory().createSearchRequest(ringtonePlayer.sourcePath).getUrl()).contains(RequestConfig.storageFallbackUrl)) {

                    // If the fallback equals detailUrlFormat it becomes uploadUrlFormat; any other
                    // value, uploadUrlFormat included, becomes detailUrlFormat.
                    RequestConfig.storageFallbackUrl = (RequestConfig.storageFallbackUrl.equalsIgnoreCase(RequestConfig.detailUrlFormat)) ? RequestConfig.uploadUrlFormat : RequestConfig.detailUrlFormat;
                }
                // The override is applied even when no swap happened because the resolved URL
                // lacked the current fallback.
                RequestConfig.getInstance().setDomainOverride(RequestConfig.storageFallbackUrl);

                ringtonePlayer.getPlayerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ringtonePlayer.mediaPlayer.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The new source is the chosen domain followed by the ringtone's URL;
                            // failures here are only printed.
                            String linkUrl = RequestConfig.storageFallbackUrl + ringtonePlayer.currentRingtone.getUrl();
                            ringtonePlayer.mediaPlayer.setDataSource(linkUrl);
                            ringtonePlayer.mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            } catch (Exception ex) {
                AppUtils.logError(ex);
                error = ex;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            super.onPostExecute(succeeded);
            try {
                if (!succeeded) {
                    RingtonePlayer.getInstance().handleError(resolvedUrl, error);
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
        }
    }
}
