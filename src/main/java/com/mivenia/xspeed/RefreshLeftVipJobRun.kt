/*
 * Runs on the UI thread to redraw the VIP time shown by MainActivity after RefreshLeftVipJob
 * lowers it.
 */
package com.mivenia.xspeed

class RefreshLeftVipJobRun (private val job: RefreshLeftVipJob) : Runnable {
    override fun run() {
        job.activity.setUserInfo()
    }
}
