/*
 * Self-rescheduling 200 ms loop on the activity handler; while lastConnectTime is positive, it
 * posts a connected-time label update.
 */
package com.mivenia.xspeed

/**
 *
 * @Description 连接成功后，更新已连接时长
 */
internal class ConnectTimeTickerJob(val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.lastConnectTime > 0) {
            activity.runOnUiThread(ConnectTimeTickerUpdate(this))
        }
        activity.handler.postDelayed(this, 200)
    }
}
