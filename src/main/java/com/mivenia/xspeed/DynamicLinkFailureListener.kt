/*
 * Logs a warning with the exception when reading a Firebase dynamic link from the launch intent
 * fails; the screen itself does not react.
 */
package com.mivenia.xspeed

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("MainActivity", "获取到链接getDynamicLink:onFailure", e)
    }
}
