/*
 * No-op close handler for the version-update dialog, so a tap only closes it.
 */
package com.mivenia.xspeed

import android.content.DialogInterface

object VersionUpdateClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) { }
}
