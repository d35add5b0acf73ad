/*
 * Stand-in for the ad service's AdLoader (play-services-ads, not served). No ad network is reached:
 * loadAd hands one plain native ad (text only, no image or video) to the loaded-listener on the
 * main thread, so the app's code that shows an ad runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    public void loadAd(AdRequest request) {
        if (loadedListener == null) {
            return;
        }
        UnifiedNativeAd ad = new UnifiedNativeAd("Sample ad",
                "A stand-in ad: no ad service is linked.", "Open",
                null, null, null, null, null, new MediaContent(), new VideoController());
        // Every call posts a new copy of the same fixed ad; the real loader requests an ad from
        // the network and can report failure to its AdListener.
        new Handler(Looper.getMainLooper()).post(() -> loadedListener.onUnifiedNativeAdLoaded(ad));
    }

    public static final class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;

        // No ad network is reached, so the unit id is not needed.
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.loadedListener = listener;
            return this;
        }

        // The stand-in ad has no video to apply the options to.
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        // The stand-in load does not fail, so the listener has nothing to hear.
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(loadedListener);
        }
    }
}
