/*
 * Social preview tags for the default link: the app_name string resource is the title, and a fixed
 * Chinese tagline is the description.
 */
package com.mivenia.xspeed

import com.google.firebase.dynamiclinks.DynamicLink

internal class DefaultSocialParamsAction(private val parent: DeepLinkBuilderAction) :
    (DynamicLink.SocialMetaTagParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.SocialMetaTagParameters.Builder) {
        builder.setTitle(parent.activity.resources.getString(R.string.app_name))
        builder.setDescription("快速好用")
    }

}
