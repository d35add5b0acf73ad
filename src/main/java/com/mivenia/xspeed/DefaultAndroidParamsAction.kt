/*
 * Android settings for the default link: the app must be at least minVersion, and deepLink is the
 * fallback URL for devices without it.
 */
package com.mivenia.xspeed

import com.google.firebase.dynamiclinks.DynamicLink

internal class DefaultAndroidParamsAction(private val parent: DeepLinkBuilderAction) :
    (DynamicLink.AndroidParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.AndroidParameters.Builder) {
        builder.setMinimumVersion(parent.minVersion)
        builder.setFallbackUrl(parent.deepLink)
    }

}
