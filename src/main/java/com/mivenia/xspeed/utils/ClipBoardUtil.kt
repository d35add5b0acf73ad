/*
 * Reads the first item of the system clipboard as text.
 */
package com.mivenia.xspeed.utils

import android.content.ClipboardManager
import android.content.Context

object ClipBoardUtil {
    /**
     * The text of the clipboard's first item, or null when the clipboard is empty or that item
     * holds no text.
     */
    fun paste(context: Context): CharSequence? {
        // The nullable cast lets a missing clipboard service return null instead of throwing.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = clipboard?.primaryClip ?: return null
        if (clip.itemCount == 0) {
            return null
        }
        // text is null for an item that holds only an Intent or a URI.
        return clip.getItemAt(0).text
    }
}
