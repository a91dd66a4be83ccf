// Stand-in for Google Mobile Ads' NativeAd (the ad SDK is not served): a placeholder ad with plain
// content and no video. e() headline, c() body, d() call to action, b() advertiser, f() icon,
// g() media content, h() star rating, a() destroy, as the app calls them.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {

    public String e() {
        return "Ad";
    }

    public String c() {
        return "Placeholder ad";
    }

    public String d() {
        return "Open";
    }

    public String b() {
        return "Advertiser";
    }

    public Image f() {
        return new Image();
    }

    public MediaContent g() {
        return new MediaContent();
    }

    public Double h() {
        return 4.0;
    }

    public void a() {
    }

    public static class Image {
        public Drawable a() {
            return new ColorDrawable(Color.GRAY);
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
