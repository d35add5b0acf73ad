/*
 * UI-thread runnable that redraws the user info after new user details are stored.
 */
package com.mivenia.xspeed

internal class SetUserInfoOnSuccess(private val parent: UserDetailCallback) : Runnable {
    override fun run() {
        parent.activity.setUserInfo()
    }

}
