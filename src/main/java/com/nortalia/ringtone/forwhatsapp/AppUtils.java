package com.nortalia.ringtone.forwhatsapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.nortalia.ringtone.forwhatsapp.action.SettingType;
import com.nortalia.ringtone.forwhatsapp.event.Task;
import com.nortalia.ringtone.forwhatsapp.model.CommonInfo;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.ApiClient;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.service.NotificationJobService;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * App-wide helpers: logging, the ringtone lists and their caches, files and media entries, the
 * notification job and the start-up hooks. The list caches are dropped by setting them to null.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final String FAVORITE_FILE = "favorite_ringtones.json";
    private static final String LOCAL_FILE = "local_ringtones.json";
    /**
     * One fixed job id, so scheduling again replaces the pending notification job instead of
     * adding a second one.
     */
    private static final int NOTIFY_JOB_ID = 1000;

    public static final String ANALYTICS_MAIN_SCREEN = "MainScreen";

    /**
     * Keywords of the "top new" and "top downloads" lists; SearchKeywordAdapter replaces them with
     * the keywords of its rows.
     */
    public static String KEY_LATEST = "topnew";
    /**
     * Not final: SearchKeywordAdapter overwrites both keys, and AdsTest opens the search screen
     * with KEY_TOP as onSearchKey.
     */
    public static String KEY_TOP = "topdown";

    /**
     * Empty until setup runs. getClientInfo puts it in front of the app version.
     */
    public static String appId = "";
    public static String secretKey;
    public static CommonInfo currentInfo;

    /**
     * Device clock minus server clock in ms, measured by ApiClient; 0 means not measured yet.
     */
    public static long timeOffset = 0;

    /**
     * Online list, downloaded list, saved favourites and local list.
     */
    public static List<Ringtone> cachedInfo;
    public static List<Ringtone> cachedDownloads;
    public static List<Ringtone> cachedFavorites;
    public static List<Ringtone> cache;

    /**
     * Counts plays in this process only. It is not saved, so it starts at 0 in each new process.
     */
    private static int listenCount = 0;

    public enum TabType {
        LISTRINGTONE,
        FAVORITE,
        MOREAPP
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }

    public static void logError(Throwable t) {
        logError(t, TAG, "");
    }

    public static void logError(Throwable t, String message) {
        logError(t, TAG, message);
    }

    public static void logError(Throwable t, String tag, String message) {
        Log.e(tag, message, t);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * No font file is bundled, so the app font is the system default.
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /**
     * Splits the comma-wrapped id text of id_favorite.txt, e.g. ",12,34," gives [12, 34].
     */
    public static List<String> parseIdSet(String text) {
        List<String> ids = new ArrayList<>();
        if (text != null) {
            // Splitting ",12,34," gives "", "12" and "34". Empty and blank pieces are dropped, and
            // null text gives an empty list.
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /**
     * Trims and lower-cases a search query and turns every run of other characters than letters
     * and digits into one space; null stays null.
     */
    public static String normalizeKeyword(String keyword) {
        if (keyword == null) {
            return null;
        }
        // Example: "  Hello,  World!! " gives "hello world". \p{M} keeps combining accents, so
        // decomposed letters are not split apart. toLowerCase uses the default locale.
        return keyword.toLowerCase().replaceAll("[^\\p{L}\\p{M}\\p{N}]+", " ").trim();
    }

    public static boolean isValidEmail(String email) {
        // email must not be null, because the matcher rejects null input with a
        // NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The online defaults that MainApplication stores in DEFAULT_ONLINE_CACHE_DATA, in index
     * order. Callers get a new list they may change.
     */
    public static synchronized List<Ringtone> getRingtoneList() {
        // Parsed once and cached until refreshAll. Synchronized so two threads do not both parse,
        // and the returned copy keeps callers from changing the cache.
        if (cachedInfo == null) {
            cachedInfo = parseRingtones(SettingsManager.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA"));
        }
        return new ArrayList<>(cachedInfo);
    }

    /**
     * The downloads that DetailActivity stores in RINGTONE_CACHE_DATA whose file is still there.
     */
    public static synchronized List<Ringtone> getDownloadedRingtones(Context context) {
        if (cachedDownloads == null) {
            // Entries whose file is gone are left out. A file removed after this load stays listed
            // until the cache is dropped.
            cachedDownloads = keepOnDevice(parseRingtones(SettingsManager.getInstance().getStringSet("RINGTONE_CACHE_DATA")));
        }
        return new ArrayList<>(cachedDownloads);
    }

    /**
     * The ringtones applied or downloaded on this device (saveRingtoneMetadata) whose file is still
     * there.
     */
    public static synchronized List<Ringtone> getLocalRingtones(Context context) {
        if (cache == null) {
            cache = keepOnDevice(readRingtones(context, LOCAL_FILE));
        }
        return new ArrayList<>(cache);
    }

    /**
     * The saved favourites (saveFavoriteList).
     */
    public static synchronized List<Ringtone> loadRingtones(Context context) {
        if (cachedFavorites == null) {
            // Unlike the downloaded and local lists, favourites are not filtered by whether their
            // file exists.
            cachedFavorites = readRingtones(context, FAVORITE_FILE);
        }
        return new ArrayList<>(cachedFavorites);
    }

    public static synchronized void saveFavoriteList(Context context, List<Ringtone> favorites) {
        writeTextFile(context, FAVORITE_FILE, new Gson().toJson(favorites, Ringtone.getListType()));
        // Dropping the cache makes the next loadRingtones read the file just written.
        cachedFavorites = null;
    }

    /**
     * Adds the ringtone, with its file, to the local list in place of an older copy.
     */
    public static synchronized void saveRingtoneMetadata(Context context, Ringtone item) {
        // Reads the file, not the filtered cache, so entries whose file is gone stay in the file.
        List<Ringtone> local = readRingtones(context, LOCAL_FILE);
        // Removal goes by Ringtone.equals and takes the first equal entry. Together with the add,
        // this moves the ringtone to the end instead of listing it twice.
        local.remove(item);
        local.add(item);
        writeTextFile(context, LOCAL_FILE, new Gson().toJson(local, Ringtone.getListType()));
        cache = null;
    }

    /**
     * Ringtone JSON entries, as Ringtone.toString writes them, sorted by index.
     */
    private static List<Ringtone> parseRingtones(Set<String> entries) {
        List<Ringtone> ringtones = new ArrayList<>();
        for (String json : entries) {
            // A Set has no defined order, hence the sort by index below.
            ringtones.add(new Gson().<Ringtone>fromJson(json, Ringtone.getType()));
        }
        Collections.sort(ringtones, (lhs, rhs) -> lhs.getIndex().compareTo(rhs.getIndex()));
        return ringtones;
    }

    private static List<Ringtone> readRingtones(Context context, String fileName) {
        // readFileAsString gives "" for a missing file, which Gson parses to null. That null
        // becomes an empty list.
        List<Ringtone> ringtones = new Gson().fromJson(readFileAsString(context, fileName), Ringtone.getListType());
        return ringtones == null ? new ArrayList<Ringtone>() : ringtones;
    }

    /**
     * Keeps each ringtone whose file exists, once.
     */
    private static List<Ringtone> keepOnDevice(List<Ringtone> ringtones) {
        List<Ringtone> kept = new ArrayList<>();
        for (Ringtone ringtone : ringtones) {
            // contains uses Ringtone.equals, so of several equal entries only the first is kept.
            if (ringtone.checkDownloadFile() && !kept.contains(ringtone)) {
                kept.add(ringtone);
            }
        }
        return kept;
    }

    /**
     * Drops the cached lists, so the next read loads them again.
     */
    public static void refreshAll() {
        // One chained assignment sets all four caches to null.
        cachedInfo = cachedDownloads = cachedFavorites = cache = null;
    }

    /**
     * Frees the cached lists when the main screen closes.
     */
    public static void cleanupResources() {
        refreshAll();
    }

    /**
     * Drops the cached lists after a ringtone was set or downloaded; the lists on screen rebuild
     * on the detail screen's "updateDownload" event.
     */
    public static void notifyRingtoneChanged() {
        refreshAll();
    }

    public static int getListenCount() {
        return listenCount;
    }

    public static void increaseListenCount() {
        listenCount++;
    }

    public static void resetListenCount() {
        listenCount = 0;
    }

    /**
     * Reads a private app file; a missing file gives "".
     */
    public static String readFileAsString(Context context, String fileName) {
        try {
            // Lines are joined with "\n", so a trailing newline is lost. A missing file throws
            // FileNotFoundException, which is an IOException.
            return TextUtils.join("\n", readLines(context.openFileInput(fileName)));
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean writeTextFile(Context context, String fileName, String text) {
        // MODE_PRIVATE replaces the whole file, and the stream is closed on every path.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // UTF-8 matches the charset readLines decodes with.
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            logError(e, "writeTextFile " + fileName);
            return false;
        }
    }

    /**
     * Reads all lines and closes the stream.
     */
    public static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Below API 29: the ringtone's file, the existing one of a downloaded ringtone, otherwise the
     * mp3 downloaded into the public Ringtones folder. Throws when the download fails.
     */
    public static File createRingtoneFile(Context context, Ringtone item, SettingType type) throws IOException {
        // A local ringtone whose file still exists is returned as it is, with no download.
        if (!item.isOnline() && item.checkDownloadFile()) {
            return new File(item.getFile());
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        // mkdirs returns false when the folder already exists, so its result is not needed here.
        dir.mkdirs();
        File file = new File(dir, getFileName(item));
        try {
            download(item, new FileOutputStream(file));
        } catch (IOException e) {
            // Removes the partly written file, so no truncated mp3 is left under the ringtone's
            // name.
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * API 29+: the MediaStore audio entry of the ringtone. An online ringtone first gets a new
     * entry in the Ringtones folder, flagged as ringtone, notification and alarm sound, that its
     * mp3 is downloaded into; the ringtone then holds the entry's file. Throws when the download
     * fails.
     */
    public static Uri createMediaUri(Context context, Ringtone item) throws IOException {
        if (!item.isOnline() && item.checkDownloadFile()) {
            return getRingtoneUri(context, item);
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
        values.put(MediaStore.MediaColumns.TITLE, item.name());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA column is queried before the download, so the entry's file path can be stored
        // once the mp3 is written.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            download(item, resolver.openOutputStream(uri));
            cursor.moveToFirst();
            item.setFile(cursor.getString(0));
        } catch (IOException e) {
            // Deletes the new entry, so a failed download leaves no empty audio entry behind.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * The MediaStore audio entry of the ringtone's file, or a file Uri when MediaStore has none.
     */
    public static Uri getRingtoneUri(Context context, Ringtone ringtone) {
        Uri uri = findMediaUri(context, ringtone.getFile());
        return uri != null ? uri : Uri.fromFile(new File(ringtone.getFile()));
    }

    private static Uri findMediaUri(Context context, String path) {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        }
        return null;
    }

    private static String getFileName(Ringtone item) {
        // Runs of characters other than letters and digits become "_". For example, name "Ring
        // Me!" with id 42 gives "Ring_Me_42.mp3".
        return (item.name() + "_" + item.id()).replaceAll("[^\\p{L}\\p{N}]+", "_") + ".mp3";
    }

    /**
     * Writes the ringtone's mp3 from its storage URL to out and closes it.
     */
    private static void download(Ringtone item, OutputStream out) throws IOException {
        String url = RequestConfig.getInstance().createSearchFactory().createSearchRequest(item.url()).getUrl();
        // Both streams close when the copy ends or fails. try-with-resources skips a null
        // resource, so the null check below still runs.
        try (InputStream in = ApiClient.downloadMedia(url); OutputStream target = out) {
            if (in == null) {
                throw new IOException("Download failed: " + url);
            }
            // Copies in 8 KB chunks. read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }

    /**
     * Removes the file and its MediaStore entry, then runs onDone.
     */
    public static void deleteRingtoneFile(Context context, String path, Task onDone) {
        try {
            Uri uri = findMediaUri(context, path);
            // A MediaStore failure is only logged, and the file delete and onDone still run.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            logError(e, "deleteRingtoneFile");
        }
        // onDone runs whether or not the file could be deleted.
        new File(path).delete();
        onDone.execute();
    }

    /**
     * Downloads are written straight to their final file, so no temporary file is left.
     */
    public static void clearTempFiles() {
    }

    /**
     * Runs NotificationJobService once after the given number of seconds; a new call replaces the
     * pending run.
     */
    public static void scheduleNotifyJob(Context context, long seconds) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The same job id replaces a pending run. Example: 3600 seconds gives a minimum latency of
        // 3,600,000 ms.
        scheduler.schedule(new JobInfo.Builder(NOTIFY_JOB_ID, new ComponentName(context, NotificationJobService.class))
                .setMinimumLatency(seconds * 1000L)
                .build());
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 26 this list holds only this app's own services, which is enough to find one
        // of them.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActivityReady(Activity activity) {
        // Also false for null, so callers need no separate null check.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Sends the app's store link through the share chooser.
     */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /**
     * Client part of every request URL: the app id and version.
     */
    public static String getClientInfo(Context context) {
        return appId + MainApplication.appVersion;
    }

    /**
     * Every request is allowed once the device is online, which ApiClient checks first.
     */
    public static boolean isNetworkAllowed(Context context) {
        return true;
    }

    /**
     * The app has no advertising id service, so the default-data request goes without one.
     */
    public static String getAdvertisingId() {
        return "";
    }

    /**
     * The Remote Config key that holds the given config.
     */
    public static String getConfigCacheFile(Context context, String key) {
        return key;
    }

    /**
     * Runs once the settings exist: the app id is the package name.
     */
    public static void setup(Context context) {
        // A null context falls back to the application instance.
        appId = (context != null ? context : MainApplication.getInstance()).getPackageName();
    }

    public static void initialize() {
    }

    public static void prepareStart(Activity activity) {
    }

    public static void applyDelayConfig() {
    }

    public static void registerActivity(Activity activity) {
    }

    public static void updateRaterState(Context context, boolean showing) {
    }

    /**
     * Flags the first open; FirstOpenTime stays unset for MainActivity, which records it.
     */
    public static void markFirstOpen(Context context) {
        SettingsManager.getInstance().setBoolean("FirstOpen", true);
    }

    /**
     * Installs CrashHandler before BaseActivity does, so a crash in the start-up bookkeeping
     * restarts the app too.
     */
    public static void initCrashReporting(Thread.UncaughtExceptionHandler previous) {
        // The check keeps repeated calls from wrapping one CrashHandler in another. previous is
        // used only on the first install.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
        }
    }

    /**
     * A full-screen ad is showing; BaseActivity shows no app-open ad meanwhile.
     */
    public static void setAdInProgress(Context context, boolean inProgress) {
        MainApplication.getInstance().setFullAdsMode(inProgress);
    }
}
