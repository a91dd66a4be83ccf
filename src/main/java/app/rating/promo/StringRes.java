/*
 * Holds the string resource ids for the ad unit, the error title and the exit toast.
 */
package app.rating.promo;

public final class StringRes {

    public static final int adUnitString = 2131820578;
    public static final int errorMessage = 2131820585;
    public static final int exitMessage = 2131820824;
}
