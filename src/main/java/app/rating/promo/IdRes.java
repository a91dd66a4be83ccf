/*
 * Integer view ids under this package's names, used in place of generated R ids. AdsTest uses two
 * of them to find the exit dialog's native ad and its headline text.
 */
package app.rating.promo;

/**
 * View id resource ids used by this package.
 */
public final class IdRes {

    public static final int itemIcon = 2131362048;
    public static final int itemTitle = 2131362049;
    public static final int holderTag = 2131362050;
    public static final int itemTag = 2131362051;
    /**
     * AdsTest finds the exit dialog's native ad view by this id, then its headline by adHeadline
     * inside that view.
     */
    public static final int nativeAdView = 2131362052;
    public static final int adHeadline = 2131362053;
    public static final int adBody = 2131362054;
    public static final int adCallToAction = 2131362055;
    public static final int adIcon = 2131362056;
    public static final int adStars = 2131362057;
    public static final int adAdvertiser = 2131362058;
    public static final int contentLayout = 2131362059;
    public static final int titleText = 2131362060;
    public static final int offlineHiddenView = 2131362061;
    public static final int promoGrid = 2131362062;
    public static final int secondaryText = 2131362063;
    public static final int exitButton = 2131362064;
    public static final int cancelButton = 2131362065;
}
