/*
 * Video lifecycle callback for native ads with video; its end handler only calls the base
 * implementation.
 */
package com.mivenia.xspeed

import com.google.android.gms.ads.VideoController

class VideoEndCallback : VideoController.VideoLifecycleCallbacks() {
    override fun onVideoEnd() {
        super.onVideoEnd()
    }
}
