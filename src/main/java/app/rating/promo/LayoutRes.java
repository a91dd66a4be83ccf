/*
 * Holds the layout resource ids inflated for the exit dialog and for each grid cell.
 */
package app.rating.promo;

public final class LayoutRes {

    public static final int layoutDialog = 2131492933;
    public static final int layoutItem = 2131493005;
}
