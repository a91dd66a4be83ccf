// Stand-in for Google Mobile Ads' AdError (the ad SDK is not served); getMessage() is its message.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
