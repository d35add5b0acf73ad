package com.mivenia.xspeed

import com.google.firebase.dynamiclinks.DynamicLink

internal class DefaultAndroidParamsAction(private val parent: DeepLinkBuilderAction) :
    Function1<Any?, Any?> {
    /**
     * Devices below minVersion fall back to the deep link URL itself.
     */
    override fun invoke(receiver: Any?): Any? {
        val builder = receiver as DynamicLink.AndroidParameters.Builder
        builder.setMinimumVersion(parent.minVersion)
        builder.setFallbackUrl(parent.deepLink)
        return Unit
    }

}
