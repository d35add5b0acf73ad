/*
 * Handles the alert's charge button by posting an AlertProductRunnable to the activity's UI
 * thread, and that runnable opens the product screen.
 */
package com.mivenia.xspeed

import android.content.DialogInterface

class AlertProductClickListener(val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        activity.runOnUiThread(AlertProductRunnable(this))
    }
}
