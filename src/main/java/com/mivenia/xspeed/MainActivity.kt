package com.mivenia.xspeed

import com.google.android.gms.ads.formats.UnifiedNativeAd

const val ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
/**
 * Top-level mutable holder, shared by every activity instance in the process.
 */
var currentNativeAd: UnifiedNativeAd? = null
