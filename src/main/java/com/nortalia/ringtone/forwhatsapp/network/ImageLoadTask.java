package com.nortalia.ringtone.forwhatsapp.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import app.rating.promo.AppUtils;
import com.nortalia.ringtone.forwhatsapp.InternetChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The type Image load task.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private static String TAG = "DownloadImageTask";

    private ImageView imageView;

    private Context context;

    /**
     * Instantiates a new Image load task.
     *
     * @param ctx the ctx
     * @param iv  the iv
     */
    public ImageLoadTask(Context ctx, ImageView iv) {
        context = ctx;
        imageView = iv;
    }

    /**
     * Decode file bitmap.
     *
     * @param path the path
     * @return the bitmap
     */
    public static Bitmap decodeFile(String path) {
        try {
            Options o = new Options();
            // A sample size of 1 decodes at full resolution.
            o.inSampleSize = 1;
            return BitmapFactory.decodeFile(path, o);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return null;
        }
    }

    /**
     * Compress bitmap boolean.
     *
     * @param image  the image
     * @param format the format
     * @param fos    the fos
     * @return the boolean
     */
    public static boolean compressBitmap(Bitmap image, CompressFormat format, FileOutputStream fos) {
        if (image == null) return false;

        // A null format defaults to JPEG.
        if (format == null) {
            format = CompressFormat.JPEG;
        }

        try {
            // Quality 100 is the maximum; PNG ignores this value.
            return image.compress(format, 100, fos);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
        }
    }

    /**
     * Save bitmap boolean.
     *
     * @param image     the image
     * @param type      the type
     * @param imagePath the image path
     * @return the boolean
     */
    public static boolean saveBitmap(Bitmap image, CompressFormat type, String imagePath) {
        if (image == null) return false;

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            boolean saved = compressBitmap(image, type, fos);
            fos.close();
            return saved;
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlDownload = urls[0];
        Bitmap img = null;

        try {
            // The cache file is named after the last path segment, so two URLs ending in the same
            // file name share one cached image.
            String fileName = urlDownload.substring(urlDownload.lastIndexOf("/") + 1);
            File cacheFile = getCacheFile(context, fileName);
            if (cacheFile.exists()) {
                img = decodeFile(cacheFile.getPath());
            } else if (InternetChecker.isOnline(context) && urlDownload.indexOf("http") == 0) {
                URL url = new URL(urlDownload);
                InputStream in = url.openStream();
                img = BitmapFactory.decodeStream(in);
                in.close();

                CompressFormat format = CompressFormat.JPEG;
                if (urlDownload.indexOf(".png") > 0) {
                    format = CompressFormat.PNG;
                    // setHasAlpha is called on the decoded bitmap; if decoding returned null this
                    // throws and the catch returns null.
                    img.setHasAlpha(true);
                }

                cacheFile.createNewFile();
                // A failed save leaves no file behind, so the next load downloads the image again.
                if (!saveBitmap(img, format, cacheFile.getPath())) {
                    cacheFile.delete();
                }
            }
        } catch (Exception e1) {
            Log.e("Error 1", e1.getMessage(), e1);
        }
        return img;
    }

    /**
     * Gets cache file.
     *
     * @param context  the context
     * @param fileName the file name
     * @return the cache file
     */
    public File getCacheFile(Context context, String fileName) {
        return new File(AppUtils.getAppStorageDir(context, "images", context.getPackageName()), fileName);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result clears the image view.
        imageView.setImageBitmap(result);
    }
}
