/*
 * Robolectric tests for the first launch. With start permissions granted, the splash shows the
 * login-type choices and keeps the loading view gone. When the permission request is denied, the
 * splash shows a toast, opens this app's system details page and finishes.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.mivenia.xspeed.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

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

    @Test
    fun deniedPermissionOpensAppSettingsAndCloses() {
        // No grantStartPermissions here, so the splash asks, and lastRequestedPermission captures
        // that request.
        val splash = PhoneHost.launch()
        val asked = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(splash.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        // The settings intent names this app through a package: URI.
        assertEquals("package:" + splash.packageName, settings.dataString)
        assertTrue(splash.isFinishing)
    }
}
