/*
 * Stand-in for the ad service's formats.NativeAd (play-services-ads, not served): only its Image,
 * an ad asset picture.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public final class NativeAd {
    private NativeAd() {
    }

    public static final class Image {
        private final Drawable drawable;

        /**
         * The real Image is abstract and also offers getUri and getScale.
         */
        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
