/*
 * Singleton passed as the Mobile Ads initialization callback; it receives the adapter status but
 * does nothing with it.
 */
package com.mivenia.xspeed

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 *
 * @Description 广告初始化事件
 */
internal object InitAdListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
    }

}
