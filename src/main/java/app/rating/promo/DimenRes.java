package app.rating.promo;

/**
 * Dimension resource ids used by this package.
 */
public final class DimenRes {
    public static final int dimensionRes = 2131165417;
}
