/*
 * Fills a Firebase Dynamic Links builder with the domain prefix, Android settings, social preview
 * tags and the target link. The nested action objects read minVersion, deepLink, shareVo and
 * activity back from this instance.
 */
package com.mivenia.xspeed

import android.net.Uri

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.mivenia.xspeed.model.ShareVo

/**
 *
 * @Description  生成短链接参数设置
 */
internal class DeepLinkBuilderAction(
    val activity: MainActivity,
    val uriPrefix: String,
    val shareVo: ShareVo?,
    val minVersion: Int,
    val deepLink: Uri
) :
    (DynamicLink.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.Builder) {
        builder.domainUriPrefix = uriPrefix
        // With no shareVo, the link and fallback are deepLink and the text is the default.
        // Otherwise the share's link and content take their place.
        if (shareVo == null) {
            builder.androidParameters(DefaultAndroidParamsAction(this))
            builder.socialMetaTagParameters(DefaultSocialParamsAction(this))
            builder.setLink(deepLink)
        } else {
            builder.androidParameters(ShareAndroidParamsAction(this))
            builder.socialMetaTagParameters(ShareSocialParamsAction(this))
            builder.setLink(Uri.parse(shareVo.link))
        }
    }

}
