// Stand-in for Google Mobile Ads' AdMobAdapter (the ad SDK is not served): names the network whose
// extras bundle an ad request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
