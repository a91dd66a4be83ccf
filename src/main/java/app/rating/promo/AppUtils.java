/*
 * Static helpers for the promo dialog. They build a directory path segment by segment, creating
 * missing folders. They choose external storage or the cache directory as the base for that path,
 * check text for blankness and ask the connectivity service whether a network is up.
 */
package app.rating.promo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

public class AppUtils {

    /**
     * Appends each segment in order and creates the folder when it is absent. A null or empty
     * segment stops the walk and returns the path built so far, so resolveDir(dir, "files", "",
     * "x") yields dir/files. A null start returns null.
     */
    public static File resolveDir(File file, String... paths) {
        for (String next : paths) {
            if (file == null) {
                return null;
            }
            if (next == null || next.isEmpty()) {
                break;
            }
            file = new File(file, next);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }

    public static File getAppStorageDir(Context context, String folder, String subfolder) {
        File base;
        // check for write access to external storage
        boolean hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // The external path needs both the granted permission and a mounted state. If either is
        // missing, the cache directory is used instead.
        if (hasPermission && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // <external storage>/Android/data/<subfolder>/files/<folder>
            base = resolveDir(Environment.getExternalStorageDirectory(), "Android", "data", subfolder, "files", folder);
        } else {
            // <cache dir>/files/<folder>
            base = resolveDir(context.getCacheDir(), "files", folder);
        }
        return base;
    }

    /**
     * True for a null array, for no arguments, or for a single whitespace-only string. Two or more
     * arguments give false whatever they hold.
     */
    public static boolean isBlank(String... text) {
        return text == null
                || text.length == 0
                || (text.length == 1 && text[0].trim().length() == 0);
    }

    public static boolean isOnline(Context context) {
        boolean status = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
                status = true;
            }
        } catch (Exception unused) {
        }
        return status;
    }
}
