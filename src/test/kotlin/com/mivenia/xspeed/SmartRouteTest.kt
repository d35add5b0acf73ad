/*
 * One Robolectric test covers smart routing. It installs packages that have launcher entries,
 * unchecks all-apps and flips each app's box, then leaves the screen. It then checks that the next
 * tunnel allows only the app now chosen, as recorded in ShadowVpnServiceBuilder.lastConfig. The
 * choice must be saved on leaving, since it is read by a fresh start.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import com.mivenia.xspeed.SupportSteps.tap
import com.mivenia.xspeed.SupportSteps.text
import com.mivenia.xspeed.SupportSteps.toast
import com.mivenia.xspeed.host.PhoneHost
import com.mivenia.xspeed.host.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SmartRouteTest {
    /** Apps the phone has installed, each with a launcher entry. */
    private fun install(vararg apps: Pair<String, String>) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((pkg, label) in apps) {
            val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            // Each package also gets a launcher entry for ACTION_MAIN with CATEGORY_LAUNCHER, the
            // kind of entry a list of launchable apps is built from.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app } })
        }
    }

    @Test
    fun chosenAppsAreSavedOnLeavingAndTheNextTunnelAllowsOnlyThem() {
        install("com.whatsapp" to "WhatsApp", "org.example.notes" to "Notes")
        val main = Session.register()
        val route = tap(main, R.id.menu, R.id.smart_route)
        val all = route.findViewById<CompoundButton>(R.id.all_apps)
        val list = route.findViewById<ListView>(R.id.app_list)
        assertTrue(all.isChecked)
        // While all-apps is checked the list is hidden; the click below unchecks it and shows the
        // list.
        assertFalse(list.isShown)
        all.performClick()
        PhoneHost.idle(100)
        assertTrue(list.isShown)
        val rows = (0..1).map { list.getChildAt(it) }
        // Rows come sorted by label, so "Notes" is first even though it was installed second.
        assertEquals(listOf("Notes", "WhatsApp"), rows.map { text(it, R.id.txtName) })
        val boxes = rows.map { it.findViewById<CheckBox>(R.id.checkApp) }
        assertEquals(listOf(false, true), boxes.map { it.isChecked })
        // Notes starts unchecked and the other starts checked, so one click on each leaves only
        // Notes chosen.
        boxes.forEach { it.performClick() }
        route.findViewById<View>(R.id.back).performClick()
        // back replays the system's return to the main screen, and the toast expected after it
        // confirms the choice was saved.
        SupportSteps.back(route, main)
        assertEquals(main.getString(R.string.smart_return_msg), toast())
        val next = Session.reach(PhoneHost.launch(), MainActivity::class.java)
        // With prepare giving null no consent screen is needed, so the connect goes straight to
        // building the tunnel.
        ShadowVpnService.setPrepareResult(null)
        next.findViewById<View>(R.id.btn_connect).performClick()
        PhoneHost.follow(next)
        PhoneHost.waitFor { text(next, R.id.vpn_status) == next.getString(R.string.vpn_connected) }
        val allowed = ShadowVpnServiceBuilder.lastConfig.allowedApplications
        assertTrue(allowed.contains("org.example.notes"))
        assertFalse(allowed.contains("com.whatsapp"))
    }
}
