/*
 * Checks that an errCode of 200 keeps isSuccess even when errMsg is JSON null, which reads as
 * null, and that unparseable text gives errCode -999.
 */
package com.mivenia.xspeed.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiResultTest {
    @Test
    fun aSuccessWithANullMessageStaysASuccessAndBadJsonFails() {
        val ok = ApiResult("""{"errCode":200,"errMsg":null,"integral":5}""")
        assertTrue(ok.isSuccess)
        assertNull(ok.errMsg)
        assertEquals(-999, ApiResult("").errCode)
    }
}
