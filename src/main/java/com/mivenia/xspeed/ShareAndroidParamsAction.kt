/*
 * Android settings for a shared link: minVersion is the minimum app version and the shareVo link
 * is the fallback URL. shareVo must be non-null.
 */
package com.mivenia.xspeed

import android.net.Uri

import com.google.firebase.dynamiclinks.DynamicLink

internal class ShareAndroidParamsAction(private val parent: DeepLinkBuilderAction) :
    (DynamicLink.AndroidParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.AndroidParameters.Builder) {
        builder.setMinimumVersion(parent.minVersion)
        builder.setFallbackUrl(Uri.parse(parent.shareVo!!.link))
    }

}
