/*
 * Social preview tags for a shared link: app_name is the title and the shareVo content is the
 * description. It is used only when shareVo is non-null.
 */
package com.mivenia.xspeed

import com.google.firebase.dynamiclinks.DynamicLink

internal class ShareSocialParamsAction(private val parent: DeepLinkBuilderAction) :
    (DynamicLink.SocialMetaTagParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.SocialMetaTagParameters.Builder) {
        builder.setTitle(parent.activity.resources.getString(R.string.app_name))
        builder.setDescription(parent.shareVo!!.content)
    }

}
