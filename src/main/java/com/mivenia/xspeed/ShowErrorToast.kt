/*
 * UI-thread runnable that shows the failed request's errMsg in a short toast over the activity.
 */
package com.mivenia.xspeed

import android.widget.Toast

import com.mivenia.xspeed.api.ApiResult

internal class ShowErrorToast(private val parent: UserDetailCallback, private val result: ApiResult) :
    Runnable {
    override fun run() {
        Toast.makeText(parent.activity, result.errMsg, Toast.LENGTH_SHORT).show()
    }

}
