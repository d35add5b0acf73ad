/*
 * Stand-in for the ad service's AdRequest (play-services-ads, not served): a plain request with no
 * targeting.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
