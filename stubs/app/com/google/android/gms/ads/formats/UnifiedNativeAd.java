/*
 * Stand-in for the ad service's formats.UnifiedNativeAd (play-services-ads, not served): a native
 * ad's assets, any of which may be null, as the stand-in AdLoader delivers them.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

public final class UnifiedNativeAd {
    private String headline;
    private String body;
    private String callToAction;
    private NativeAd.Image icon;
    private String price;
    private String store;
    private Double starRating;
    private String advertiser;
    private MediaContent mediaContent;
    private final VideoController videoController;

    /**
     * The constructor is public so the stub loader can build ads; the real class is abstract, and
     * only the SDK creates its ads.
     */
    public UnifiedNativeAd(String headline, String body, String callToAction, NativeAd.Image icon,
                           String price, String store, Double starRating, String advertiser,
                           MediaContent mediaContent, VideoController videoController) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.price = price;
        this.store = store;
        this.starRating = starRating;
        this.advertiser = advertiser;
        this.mediaContent = mediaContent;
        this.videoController = videoController;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public String getPrice() {
        return price;
    }

    public String getStore() {
        return store;
    }

    public Double getStarRating() {
        return starRating;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /** Releases the assets; the ad is not to be shown afterwards. */
    public void destroy() {
        // After this every getter except getVideoController returns null; the real destroy
        // releases the SDK's resources for the ad.
        headline = null;
        body = null;
        callToAction = null;
        icon = null;
        price = null;
        store = null;
        starRating = null;
        advertiser = null;
        mediaContent = null;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
