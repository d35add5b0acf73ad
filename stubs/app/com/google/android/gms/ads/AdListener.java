/*
 * Stand-in for the ad service's AdListener (play-services-ads, not served). Subclasses override
 * the events they want; the stand-in loader never fails, so onAdFailedToLoad is not reached here.
 */
package com.google.android.gms.ads;

/**
 * The real AdListener also has onAdLoaded, onAdOpened, onAdClicked and onAdClosed.
 */
public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
