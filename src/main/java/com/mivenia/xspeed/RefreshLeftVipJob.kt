package com.mivenia.xspeed

import com.mivenia.xspeed.model.UserVo

/**
 * Self-rescheduling tick that keeps posting itself every minute, even after VIP time runs out.
 */
class RefreshLeftVipJob(val activity: MainActivity) : Runnable {

    override fun run() {
        val user: UserVo = activity.config!!.userVo
        var vipTimeLeft: Long = user.vipTimeLeft
        if (vipTimeLeft > 0) {
            // Takes 60 off per 60000 ms tick, so a value of 120 becomes 60, then 0. A value of 30
            // becomes 0, after which it stops changing.
            vipTimeLeft = maxOf(0L, vipTimeLeft - 60)
            user.vipTimeLeft = vipTimeLeft
            activity.config!!.userVo = user
            activity.runOnUiThread(RefreshLeftVipJobRun(this))
        }
        activity.refreshHandler.postDelayed(this, 60000)
    }
}
