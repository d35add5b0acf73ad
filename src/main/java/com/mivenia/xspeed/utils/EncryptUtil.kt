package com.mivenia.xspeed.utils

import java.security.MessageDigest

/**
 * Gives the hex MD5 digest of a string.
 */
object EncryptUtil {
    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72".
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking with 0xff turns a negative byte such as -1 into 255. It then prints as "ff",
            // always exactly two digits.
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }
}
