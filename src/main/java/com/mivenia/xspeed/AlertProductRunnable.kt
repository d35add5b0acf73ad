/*
 * Opens ProductActivity using the activity held by the click listener that created this runnable,
 * so the screen starts from that activity's context.
 */
package com.mivenia.xspeed

import android.content.Intent

class AlertProductRunnable(private val listener: AlertProductClickListener) : Runnable {

    override fun run() {
        val intent = Intent(listener.activity, ProductActivity::class.java)
        listener.activity.startActivity(intent)
    }
}
