/*
 * Holds the dimension resource id that RateDialog reads for the error-state height.
 */
package app.rating.promo;

public final class DimenRes {
    public static final int promoErrorHeight = 2131165417;
}
