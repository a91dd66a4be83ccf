/*
 * Loads country-specific ringtone lists and country lists from data files kept in a "files" folder
 * under the app cache directory, which unzipDataFile fills from a bundled raw zip resource.
 * unzipIfMissing or unzipDataFile must run before the loaders; otherwise readCacheFile logs the
 * failure and the loaders return empty or fallback lists. Each data file holds lines that start
 * with a country code and ':', plus an "OT:" line used when no line matches the country from
 * SettingsManager. Ringtone lines are turned into Ringtone objects by parseRingtones.
 */
package com.nortalia.ringtone.forwhatsapp.data;

import android.content.Context;
import android.os.Build;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataManager {
    private static int BUFFER_SIZE = 2048;
    private static String TAG = "DefaultDataManager";
    private static Map<String, String> countryRegions = new HashMap<>();

    static {
        countryRegions.put("TW", ",CN,HK,");
        countryRegions.put("TP", ",BR,AO,");
        countryRegions.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        countryRegions.put("NL", ",BE,");
    }

    // Entries are separated by ';', fields of an entry by '|'
    private static List<Ringtone> parseRingtones(String data) {
        List<Ringtone> ringtones = new ArrayList<>();
        for (String ringData : data.split(";")) {
            // Turning '|' into ';' lets one split separate the fields. For example "a|b|c" gives
            // three fields and one Ringtone, while "a|b" or "a|b|" gives two fields and the entry
            // is skipped.
            String[] ringInfo = ringData.replace("|", ";").split(";");
            if (ringInfo.length == 3) {
                ringtones.add(Ringtone.newRingtone(ringInfo[0], ringInfo[1], ringInfo[2]));
            }
        }
        return ringtones;
    }

    public static void unzipIfMissing(Context context) {
        // Only topnew.d is checked as a marker for the whole archive, so if it exists nothing is
        // extracted again, even when other files are absent.
        File top = new File(app.rating.promo.AppUtils.resolveDir(context.getCacheDir(), "files"), "topnew.d");
        if (!top.exists()) {
            unzipDataFile(context);
        }
    }

    private static List<String> readCacheFile(Context context, String fileName) {
        try {
            if (context == null) {
                // With a null context, the path is resolved from the application context, so
                // callers may pass null.
                context = MainApplication.getInstance().getApplicationContext();
            }
            File cacheFile = new File(app.rating.promo.AppUtils.resolveDir(context.getCacheDir(), "files"), fileName);
            // java.nio.file is only available from Android O, so older versions read through
            // AppUtils.readLines. Any failure, including a missing file, gives an empty list.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? Files.readAllLines(cacheFile.toPath(), Charset.defaultCharset())
                    : AppUtils.readLines(new FileInputStream(cacheFile));
        } catch (Exception ex) {
            AppUtils.logError(ex, TAG, "loadDefaultData Error: " + fileName);
            return new ArrayList<>();
        }
    }

    public static List<String> getCountryList(Context context) {
        String key = SettingsManager.getInstance().getCountry().toUpperCase();
        String defData = "";
        // A line for the country returns at once. An "OT:" line only sets the fallback, and a
        // later "OT:" line replaces an earlier one. For example, with key "DE" the line "DE:US,GB"
        // yields [US, GB]. The test is a plain prefix match, so when the country itself is "OT",
        // the "OT:" line is returned directly.
        for (String line : readCacheFile(context, "statistic.d")) {
            if (line.startsWith("OT:")) {
                defData = line.replace("OT:", "");
            }
            if (line.startsWith(key)) {
                String s = line.replace(key + ":", "");
                return new ArrayList<>(Arrays.asList(s.split(",")));
            }
        }
        // No line matched the country, so the last "OT:" list seen is split, or an empty string if
        // there was none.
        return new ArrayList<>(Arrays.asList(defData.split(",")));
    }

    /**
     * Uses the same lookup rule as getCountryList: the first line for the country wins, otherwise
     * the last "OT:" line is parsed, otherwise the list is empty.
     */
    private static List<Ringtone> loadRingtones(Context context, String fileName) {
        String key = SettingsManager.getInstance().getCountry().toUpperCase();
        List<String> lines = readCacheFile(context, fileName);
        List<Ringtone> defaultRingtones = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("OT:")) {
                defaultRingtones = parseRingtones(line.replace("OT:", ""));
            }
            if (line.startsWith(key)) {
                line = line.replace(key + ":", "");
                return parseRingtones(line);
            }
        }
        return defaultRingtones;
    }

    public static List<Ringtone> getTopDownRingtones(Context context) {
        return loadRingtones(context, "topdown.d");
    }

    public static List<Ringtone> getTopNewRingtones(Context context) {
        return loadRingtones(context, "topnew.d");
    }

    public static void unzipDataFile(Context context) {
        InputStream in = null;
        try {
            File dir = app.rating.promo.AppUtils.resolveDir(context.getCacheDir(), "files");
            in = context.getResources().openRawResource(R.raw.data);
            // The canonical form is compared with each entry's canonical path below, so both sides
            // resolve "..", symbolic links and similar in the same way.
            String destination = dir.getCanonicalPath();
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String filePath = entry.getName();
                File file = new File(destination, filePath);
                // Reject entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(destination)) {
                    throw new SecurityException("FileZip Invalid");
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opening a FileOutputStream truncates an existing file, so running this again
                // overwrites every entry in the archive.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOutputStream);
                byte[] bytesIn = new byte[BUFFER_SIZE];
                int read = 0;
                // Copies the current entry in BUFFER_SIZE chunks. read returns -1 at the end of
                // this entry, not at the end of the archive.
                while ((read = zipIn.read(bytesIn, 0, BUFFER_SIZE)) != -1) {
                    bufferedOut.write(bytesIn, 0, read);
                }
                zipIn.closeEntry();
                bufferedOut.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            zipIn.close();
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "unzipDataFile Error");
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    AppUtils.logError(ex, TAG, "unzipDataFile Error");
                }
            }
        }
    }
}
