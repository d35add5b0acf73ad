package com.mivenia.xspeed

import android.view.View
import com.mivenia.xspeed.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @Test
    fun firstStartHandsOverToSplashWithLoginChoices() {
        PhoneHost.grantStartPermissions()
        val splash = PhoneHost.launch()
        assertTrue(splash is SplashActivity)
        for (id in intArrayOf(R.id.login_type_wrapper, R.id.register, R.id.login, R.id.order)) {
            assertTrue(splash.findViewById<View>(id).isShown)
        }
        assertEquals(View.GONE, splash.findViewById<View>(R.id.loading_wrapper).visibility)
    }
}
