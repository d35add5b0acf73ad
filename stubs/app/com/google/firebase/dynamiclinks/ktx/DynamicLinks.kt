/*
 * Stand-in for the link service's ktx extensions (firebase-dynamic-links-ktx, not served): the
 * Firebase.dynamicLinks entry and the builder blocks for a link and its parameters.
 */
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

private val instance = FirebaseDynamicLinks()

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = instance

fun FirebaseDynamicLinks.dynamicLink(init: DynamicLink.Builder.() -> Unit): DynamicLink {
    val builder = DynamicLink.Builder()
    builder.init()
    return builder.buildDynamicLink()
}

fun DynamicLink.Builder.androidParameters(init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    val builder = DynamicLink.AndroidParameters.Builder()
    builder.init()
    setAndroidParameters(builder.build())
}

fun DynamicLink.Builder.socialMetaTagParameters(
    init: DynamicLink.SocialMetaTagParameters.Builder.() -> Unit
) {
    val builder = DynamicLink.SocialMetaTagParameters.Builder()
    builder.init()
    setSocialMetaTagParameters(builder.build())
}
