// Stand-in for Google Mobile Ads' RewardItem (the ad SDK is not served): the reward a shown
// rewarded ad grants; the app reads nothing from it.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
