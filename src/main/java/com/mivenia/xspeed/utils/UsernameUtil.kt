/*
 * Stores the signed-in username in a file on external storage and reads it back, and passes the
 * channel to Config and SkyUtil. getUsername and changeDeviceName share the file path from
 * usernameFile, and neither uses its context argument. File errors are printed and become a null
 * result or no change, so callers never see an exception.
 */
package com.mivenia.xspeed.utils

import android.content.Context
import android.os.Environment
import com.mivenia.xspeed.model.Config
import java.io.File

/**
 * Keeps the account's username in a small file at the root of external storage, so that a
 * reinstall on the same device signs in to the same account again. This is why the splash asks
 * for the storage permissions.
 */
object UsernameUtil {
    private const val USERNAME_FILE = ".xspeed_username"

    private fun usernameFile(): File = File(Environment.getExternalStorageDirectory(), USERNAME_FILE)

    /**
     * The username from the file, or null when none was kept.
     */
    fun getUsername(context: Context): String? {
        try {
            val file = usernameFile()
            if (file.isFile) {
                // Surrounding whitespace is trimmed, and a file holding only whitespace counts as
                // no stored username.
                val saved = file.readText().trim()
                if (saved.isNotEmpty()) {
                    return saved
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Writes the username to the file. A null or empty name keeps the file as it is. Write
     * errors (no storage or no permission) are printed, not thrown.
     */
    fun changeDeviceName(context: Context, username: String?) {
        if (username.isNullOrEmpty()) {
            return
        }
        try {
            // writeText replaces the whole file with the name, encoded as UTF-8 by default.
            usernameFile().writeText(username)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the account's channel in Config. As in Config.setUserVo, a null or empty channel
     * keeps the stored one.
     */
    fun changeChannel(context: Context, channel: String?) {
        if (!channel.isNullOrEmpty()) {
            Config.get(context).setChannel(channel)
        }
    }

    /**
     * The stored channel, else the manifest's CHANNEL meta-data (see SkyUtil.getChannel), else "".
     */
    fun getChannel(context: Context): String {
        // The elvis operator turns a null from SkyUtil.getChannel into "", so callers always get a
        // non-null String.
        return SkyUtil.getChannel(context) ?: ""
    }
}
