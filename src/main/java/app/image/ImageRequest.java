/*
 * Parameter holder for ImageLoadTask: context and target view are fixed at creation, and optional
 * settings are chained through setters that return the same instance. Defaults are alpha 255,
 * placement BACKGROUD, and null title, label and default Uri.
 */
package app.image;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public class ImageRequest {

    /**
     * BACKGROUD sets the view's background, and each DR value picks one side of a TextView's
     * compound drawables.
     */
    public enum Placement {
        BACKGROUD, DRTOP, DRLEFT, DRRIGHT, DRBOTTOM
    }

    private Context context;
    private View view;
    /**
     * Applied only to a BACKGROUD drawable, on the 0 to 255 scale, where 255 is fully opaque.
     */
    private int alpha = 255;
    private Placement placement = Placement.BACKGROUD;
    /**
     * Name of the cache file ImageLoadTask tries when loading yields no bitmap.
     */
    private String title;
    /**
     * Subdirectory name under the "images" cache directory.
     */
    private String label;
    private Uri uri; // for default image


    private ImageRequest(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public static ImageRequest create(Context context, View view) {
        return new ImageRequest(context, view);
    }

    public int getAlpha() {
        return alpha;
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }

    public Placement getPlacement() {
        return placement;
    }

    public String getLabel() {
        return label;
    }

    public View getView() {
        return view;
    }

    public ImageRequest setLabel(String label) {
        this.label = label;
        return this;
    }

    public ImageRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImageRequest setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ImageRequest setPlacement(Placement placement) {
        this.placement = placement;
        return this;
    }

    public ImageRequest setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }
}
