/*
 * UI-thread runnable that redraws the unchanged user info after a failed user-detail request.
 */
package com.mivenia.xspeed

internal class SetUserInfoOnFailure(private val parent: UserDetailCallback) : Runnable {
    override fun run() {
        parent.activity.setUserInfo()
    }

}
