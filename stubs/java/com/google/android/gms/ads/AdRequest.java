// Stand-in for Google Mobile Ads (before 20.0) AdRequest (play-services-ads, not served here):
// a request; no ad is ever served, so nothing reads what it holds.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
