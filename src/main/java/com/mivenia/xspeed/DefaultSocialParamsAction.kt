package com.mivenia.xspeed

import com.google.firebase.dynamiclinks.DynamicLink

internal class DefaultSocialParamsAction(private val parent: DeepLinkBuilderAction) :
    Function1<Any?, Any?> {
    /**
     * The link preview shows the app name as its title and a fixed description.
     */
    override fun invoke(receiver: Any?): Any? {
        val builder = receiver as DynamicLink.SocialMetaTagParameters.Builder
        builder.setTitle(parent.activity.resources.getString(R.string.app_name))
        builder.setDescription("快速好用")
        return Unit
    }

}
