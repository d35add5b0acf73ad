/*
 * Checks SettingsWriter.serialize: keys group under the part before the dot, sections and keys
 * keep the order they were first set in, and every value is quoted. Quotes, backslashes and
 * newlines are escaped, and a null value is left out.
 */
package com.mivenia.xspeed.logic

import org.junit.Assert.assertEquals
import org.junit.Test

/** The text the charon engine reads at initiate(): dotted keys become nested sections. */
class SettingsWriterTest {
    @Test
    fun dottedKeysNestInFirstUseOrderAndValuesAreQuoted() {
        val writer = SettingsWriter()
        writer.setValue("global.language", "en")
        writer.setValue("connection.server", "127.0.0.1")
        writer.setValue("global.mtu", Integer.valueOf(1280))
        writer.setValue("connection.port", Integer.valueOf(500))
        writer.setValue("connection.password", "p\"a\\s\ns")
        writer.setValue("connection.username", null as String?)
        assertEquals(
            "global {\nlanguage = \"en\"\nmtu = \"1280\"\n}\n" +
                "connection {\nserver = \"127.0.0.1\"\nport = \"500\"\npassword = \"p\\\"a\\\\s\\ns\"\n}\n",
            writer.serialize())
    }
}
