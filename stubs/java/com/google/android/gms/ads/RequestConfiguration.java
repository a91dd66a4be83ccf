// Stand-in for Google Mobile Ads' RequestConfiguration (the ad SDK is not served): holds no settings.
package com.google.android.gms.ads;

public class RequestConfiguration {

    public static class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
