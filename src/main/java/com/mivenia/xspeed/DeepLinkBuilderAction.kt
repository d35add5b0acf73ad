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
@Suppress("UNCHECKED_CAST")
internal class DeepLinkBuilderAction(
    val activity: MainActivity,
    val uriPrefix: String,
    val shareVo: ShareVo?,
    val minVersion: Int,
    val deepLink: Uri
) :
    (DynamicLink.Builder) -> Unit {
    override fun invoke(receiver: DynamicLink.Builder) {
        val builder = receiver
        builder.domainUriPrefix = uriPrefix
        // With no share data, the app's own deepLink is used. Otherwise shareVo.link serves as the
        // link, and the Share actions use it as the Android fallback.
        if (shareVo == null) {
            builder.androidParameters(DefaultAndroidParamsAction(this) as (DynamicLink.AndroidParameters.Builder.() -> Unit))
            builder.socialMetaTagParameters(DefaultSocialParamsAction(this) as (DynamicLink.SocialMetaTagParameters.Builder.() -> Unit))
            builder.setLink(deepLink)
        } else {
            builder.androidParameters(ShareAndroidParamsAction(this) as (DynamicLink.AndroidParameters.Builder.() -> Unit))
            builder.socialMetaTagParameters(ShareSocialParamsAction(this) as (DynamicLink.SocialMetaTagParameters.Builder.() -> Unit))
            builder.setLink(Uri.parse(shareVo.link))
        }
        return Unit
    }

}
