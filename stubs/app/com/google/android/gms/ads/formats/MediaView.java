/*
 * Stand-in for the ad service's formats.MediaView (play-services-ads, not served): the frame that
 * holds an ad's main media. The stand-in ads have no image or video, so it stays empty.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(MediaContent mediaContent) {
        // Only stored; the real MediaView shows the content's image or video.
        this.mediaContent = mediaContent;
    }
}
