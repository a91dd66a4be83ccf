/*
 * A singleton that fetches origin storage settings from the repository on its own background
 * HandlerThread and applies them to RequestConfig. restart resets the fetch count, clears the
 * pause and stop flags and calls scheduleFetch, which posts a runnable that reposts itself every
 * storageInterval seconds, plus an immediate fetch when nothing has been fetched yet. pause makes
 * the periodic runs skip fetching without stopping them; stop also sets the stopped flag, which
 * ends the repost chain, and releaseThread then quits the thread and drops the instance once no
 * fetch is running. A getInstance call after that release builds a new instance with a fresh
 * thread.
 */
package com.nortalia.ringtone.forwhatsapp.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.model.OriginStorage;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

public class OriginStorageManager {

    private static OriginStorageManager instance;

    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * 0 until a fetch has finished; restart sets it back to 0 to force an immediate fetch.
     */
    private int fetched = 0;

    /**
     * Starts paused and stopped, so nothing is fetched until restart is called.
     */
    private boolean paused = true;
    private boolean stopped = true;
    private boolean fetching = false;

    private OriginStorageManager() {
        fetched = 0;
        handlerThread = new HandlerThread("GetOriginStorageManager", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
    }

    /**
     * Created lazily on the worker thread's looper; releaseThread sets it back to null.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    /**
     * The null check is repeated inside the lock, so two threads cannot each create an instance.
     */
    public static OriginStorageManager getInstance() {
        if (instance == null) {
            synchronized (OriginStorageManager.class) {
                if (instance == null) {
                    instance = new OriginStorageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Example: storageInterval 60 gives 60000 ms between runs; each run reposts itself, skips the
     * fetch while one is still running or the manager is paused, and ends the chain once stopped.
     */
    private void scheduleFetch() {
        int intervalSeconds = SettingsManager.getInstance().getInt("storageInterval", 60);
        long interval = intervalSeconds * 1000L;
        getHandler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (handlerThread == null || stopped) {
                        return;
                    }
                    if (!fetching && !paused) {
                        requestOriginStorage();
                    }
                    scheduleFetch();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        }, interval);
        // First run fetches immediately
        if (fetched == 0) {
            getHandler().post(new Runnable() {
                public void run() {
                    requestOriginStorage();
                }
            });
        }
    }

    /**
     * Runs only when stopped and no fetch is in progress; requestOriginStorage calls it too, so a
     * stop that comes during a fetch takes effect when that fetch finishes.
     */
    private void releaseThread() {
        if (stopped && !fetching) {
            if (handlerThread != null) {
                handlerThread.quit();
                handler = null;
                handlerThread = null;
            }
            instance = null;
        }
    }

    public void stop() {
        stopped = true;
        pause();
        releaseThread();
    }

    public void pause() {
        paused = true;
    }

    /**
     * Only non-empty fields override RequestConfig; the language is replaced only when the current
     * one contains "ot", the new one does not and is longer than 3 characters, and the country
     * setting takes the characters from index 3 on, so "en-us" gives "us".
     */
    public void requestOriginStorage() {
        try {
            fetching = true;
            OriginStorage originStorage = RingtoneRepository.getOriginStorage();
            if (originStorage != null) {
                RequestConfig config = RequestConfig.getInstance();
                if (!TextUtils.isEmpty(originStorage.getFolderSupport())) {
                    config.setFilter(originStorage.getFolderSupport());
                }
                if (!TextUtils.isEmpty(originStorage.getStorageNCVN())) {
                    config.setNhacchuongOverride(originStorage.getStorageNCVN());
                }
                if (!TextUtils.isEmpty(originStorage.getStorageOrigin())) {
                    config.setDomainOverride(originStorage.getStorageOrigin());
                }
                if (config.getLangCountry().toLowerCase().contains("ot") && !originStorage.getLang().toLowerCase().contains("ot") && originStorage.getLang().length() > 3) {
                    config.setLangCountry(originStorage.getLang());
                    SettingsManager.getInstance().put("setting_country", originStorage.getLang().substring(3));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "RequestOriginStorage failed");
        }
        // Reached after an exception as well, so the busy flag never stays set after a failed
        // fetch.
        fetching = false;
        fetched = 1;
        releaseThread();
    }

    public void resume() {
        paused = false;
        stopped = false;
        fetching = false;
    }

    public void restart() {
        fetched = 0;
        resume();
        scheduleFetch();
    }
}
