/*
 * An AsyncTask that loads a bitmap for one ImageRequest and puts it on the request's view.
 * doInBackground first looks for a cache file named after the URL's last path segment, and
 * otherwise downloads over http when online and saves the image to that file. The cache directory
 * comes from AppUtils.getAppStorageDir with "images" and the request's label. onPostExecute sets
 * the bitmap on an ImageView directly, or passes it to applyDrawable for other views. A null
 * result goes to fallbackToDefault, which tries a cache file named after the request's title and
 * then the request's default Uri. Instances come only from create, and the URL is the first
 * execute argument.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.rating.promo.AppUtils;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private static String LOG_TAG = "DownloadImageTask";
    private ImageRequest request;

    private ImageLoadTask(ImageRequest request) {
        this.request = request;
    }

    /**
     * Lookups by URL segment and by title both resolve in this same per-label directory.
     */
    private File cacheFile(Context context, String title) {
        File cache = AppUtils.getAppStorageDir(context, "images", request.getLabel());
        return new File(cache, title);
    }

    // decodes a cached image file
    private static Bitmap decodeFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution, with no downscaling.
            options.inSampleSize = 1;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveBitmap Error", e);
            return null;
        }
    }

    /**
     * A title of only whitespace counts as blank, so no title-named cache file is tried.
     */
    private boolean isBlank(String title) {
        return title == null || title.trim().isEmpty();
    }

    public static ImageLoadTask create(ImageRequest request) {
        return new ImageLoadTask(request);
    }

    /**
     * Returns false for a null bitmap or when compress throws. A null format means JPEG, and
     * quality 100 is ignored for PNG, which is lossless.
     */
    private static boolean writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format,
                                       FileOutputStream ostream) {
        if (bitmap == null)
            return false;
        if (format == null)
            format = Bitmap.CompressFormat.JPEG;
        try {
            return bitmap.compress(format, 100, ostream);
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveBitmap Error", e);
        }
        return false;
    }

    // called by the doInBackground
    private static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        FileOutputStream ostream = null;
        if (bitmap == null)
            return false;
        try {
            // Opening the path truncates any earlier content, and the stream is closed whether or
            // not the write succeeded.
            ostream = new FileOutputStream(path);
            boolean written = writeBitmap(bitmap, format, ostream);
            ostream.close();
            return written;
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveBitmap Error", e);
        }
        return false;
    }

    private void applyDefaultImage() {
        // Does nothing when no default Uri was set. An ImageView takes the Uri directly, while
        // other views get a Drawable read through the content resolver.
        if (request.getUri() != null) {
            if (request.getView() instanceof ImageView)
                ((ImageView) request.getView()).setImageURI(request.getUri());
            else {
                try {
                    applyDrawable(Drawable.createFromStream(request.getContext().getContentResolver()
                            .openInputStream(request.getUri()), request.getUri().toString()));
                } catch (Exception e) {
                    Log.e("SetDefault Error 1", e.getMessage(), e);
                }
            }
        }
    }

    // called onPostExecute
    private void fallbackToDefault() {
        try {
            // A title-named cache file takes precedence over the default Uri and is shown through
            // the normal onPostExecute path.
            if (!isBlank(request.getTitle())) {
                File file = cacheFile(request.getContext(), request.getTitle());
                if (file.exists()) {
                    // decode and send back to onPostExecute
                    onPostExecute(decodeFile(file.getPath()));
                    return;
                }
            }
            applyDefaultImage();
        } catch (Exception e) {
            Log.e("SetDefault Error 2", e.getMessage(), e);
        }
    }

    private void applyDrawable(Drawable drawable) {
        // BACKGROUD replaces the background and then applies the request's alpha to that new
        // drawable. Every other placement casts the view to TextView, so it needs a TextView or a
        // subclass; DRBOTTOM and anything else not matched above go to the bottom slot.
        if (request.getPlacement() == ImageRequest.Placement.BACKGROUD) {
            request.getView().setBackground(drawable);
            request.getView().getBackground().setAlpha(request.getAlpha());
        } else {
            // compound drawable on a TextView, Button or EditText
            TextView textView = (TextView)request.getView();
            if (request.getPlacement() == ImageRequest.Placement.DRLEFT)
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            else if (request.getPlacement() == ImageRequest.Placement.DRTOP)
                textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            else if (request.getPlacement() == ImageRequest.Placement.DRRIGHT)
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            else // bottom
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first argument is used.
        String downloadURL = urls[0];
        Bitmap bitmap = null;
        try {
            // check in directory cache
            String localImage = downloadURL.substring(downloadURL.lastIndexOf("/") + 1);
            File f = cacheFile(request.getContext(), localImage);
            if (f.exists()) {
                // Note: no need to call onPostExecute because the caller will
                //       do that via the return statement
                bitmap = decodeFile(f.getPath());
            } else if (AppUtils.isOnline(request.getContext()) && downloadURL.indexOf("http") == 0) {
                // load from network
                InputStream in = new URL(downloadURL).openStream();
                // A null result from decoding makes setHasAlpha or the save below fail, and the
                // catch then returns null.
                bitmap = BitmapFactory.decodeStream(in);
                // The input stream is closed before compressing and saving, since the bitmap is
                // already decoded.
                in.close();

                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                if (downloadURL.indexOf(".png") > 0) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    bitmap.setHasAlpha(true); // for transparency
                }

                // The file is created before writing and removed again if the save fails, so the
                // next load downloads the image again.
                f.createNewFile();
                if (!saveBitmap(bitmap, compressFormat, f.getPath())) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            // An exception after a successful decode, such as one from createNewFile, still
            // returns the decoded bitmap, so it is shown even though it was not cached.
            Log.e("Error 1", e.getMessage(), e);
        }
        return bitmap;
    }

    // from doInBackground
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // This runs on the UI thread after doInBackground, and is also called directly from
        // fallbackToDefault with a cached bitmap.
        if (bitmap == null) // not found use fallback
            fallbackToDefault();
        else {
            BitmapDrawable drawable = new BitmapDrawable(
                    request.getContext().getResources(), bitmap);
            // An ImageView always gets the image as its content, so placement and alpha apply only
            // to other views.
            if (request.getView() instanceof ImageView)
                ((ImageView) request.getView()).setImageDrawable(drawable);
            else
                applyDrawable(drawable);
        }
    }

}
