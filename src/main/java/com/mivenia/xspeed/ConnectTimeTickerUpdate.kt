package com.mivenia.xspeed

import com.mivenia.xspeed.utils.DateUtil

/**
 * UI-thread step of the ticker that shows the time elapsed since lastConnectTime, formatted by
 * DateUtil, in expireTime, which must be non-null.
 */
internal class ConnectTimeTickerUpdate(private val ticker: ConnectTimeTickerJob) :
    Runnable {
    override fun run() {
        ticker.activity.expireTime!!.text =
            DateUtil.formatTicker(System.currentTimeMillis() - ticker.activity.lastConnectTime)
    }

}
