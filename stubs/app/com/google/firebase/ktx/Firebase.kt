/*
 * Stand-in for the link service's ktx entry point com.google.firebase.ktx.Firebase (not served):
 * the receiver that the ktx extensions, such as Firebase.dynamicLinks, hang on.
 */
package com.google.firebase.ktx

object Firebase
