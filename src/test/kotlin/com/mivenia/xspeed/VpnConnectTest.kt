/*
 * Robolectric tests that connect and disconnect the VPN from the main screen and from the
 * notification. Each test starts on a new account's main screen and waits until vpn_status shows
 * the expected state. ShadowVpnService's prepare result decides whether the system consent screen
 * is needed; a null result means consent is already held. Tests read charon.log in the files dir
 * for the port used or for the stop line, make the fake server refuse a gateway, and send
 * connectivity broadcasts to change the network.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.mivenia.xspeed.host.PhoneHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * readText throws if the file is missing, so this is called only after a connection has been
     * started.
     */
    private fun log() = File(app.filesDir, "charon.log").readText()

    /** A new account's main screen with its lines loaded; VPN consent already given. */
    private fun main(): Activity {
        ShadowVpnService.setPrepareResult(null)
        val main = Session.register()
        PhoneHost.waitFor { main.findViewById<View>(R.id.main_wrapper).isShown }
        return main
    }

    /** Lets the phone start what was asked for, then waits until the connect button shows the state. */
    private fun await(main: Activity, state: Int) {
        PhoneHost.follow(main)
        PhoneHost.waitFor { main.text(R.id.vpn_status) == main.getString(state) }
    }

    private fun choose(main: Activity, line: String) {
        main.tap(R.id.location_layout)
        PhoneHost.idle(100)
        // Idling lets the picker dialog lay out its list. Only children on screen are searched,
        // and first throws when no line has that name.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listLocation)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.text(R.id.textName) == line }.performClick()
    }

    /** The app's one notification, its views as the status bar shows them. */
    private fun notification(): View = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().contentView.apply(app, null)

    @Test
    fun connectsAfterConsent() {
        val main = main()
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        // The first round cancels consent, which must leave the state idle; the second accepts it,
        // which must lead to a connection.
        for (answer in intArrayOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            main.tap(R.id.btn_connect)
            assertEquals(consent.component, shadowOf(app).nextStartedActivity.component)
            if (answer == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null) // the system keeps it
            shadowOf(main).receiveResult(consent, answer, null)
            PhoneHost.follow(main)
            if (answer == Activity.RESULT_CANCELED) assertEquals(main.getString(R.string.vpn_idle), main.text(R.id.vpn_status))
        }
        await(main, R.string.vpn_connected)
        // The expire_time text changes over time while connected, so after a real second and a run
        // of the looper it must differ.
        val started = main.text(R.id.expire_time)
        Thread.sleep(1100)
        PhoneHost.idle(1000)
        assertNotEquals(started, main.text(R.id.expire_time))
        val n = notification()
        assertEquals(listOf("VPN Client - United States", main.getString(R.string.notify_connected), main.getString(R.string.disconnect)),
            listOf(R.id.txtTitle, R.id.txtMsg, R.id.but_prompt).map { n.text(it) })
    }

    @Test
    fun vipLineWithoutTimeIsRefusedAndARefusedAcquireEndsInError() {
        val main = main()
        // The new account has no VIP time, so Japan is refused with an error dialog and the
        // current line stays United States.
        choose(main, "Japan")
        assertEquals(main.getString(R.string.vip_location_err_msg), ShadowDialog.getLatestDialog().window!!.decorView.text(android.R.id.message))
        assertEquals("United States", main.text(R.id.location_name))
        choose(main, "Singapore")
        // This refuses this username's gateway on port 4521, the port the notification test finds
        // logged for Singapore, so the acquire fails.
        Session.api.closeGateway(main.text(R.id.username_text), 4521)
        main.tap(R.id.btn_connect)
        await(main, R.string.vpn_error)
        assertEquals("This gateway is full", ShadowToast.getTextOfLatestToast())
        // Error stays shown after the phone settles; nothing resets it to idle.
        PhoneHost.follow(main)
        assertEquals(main.getString(R.string.vpn_error), main.text(R.id.vpn_status))
    }

    @Test
    fun disconnectReturnsToIdle() {
        val main = main()
        main.tap(R.id.btn_connect)
        await(main, R.string.vpn_connected)
        main.tap(R.id.btn_connect)
        await(main, R.string.vpn_idle)
        assertTrue(log().trimEnd().endsWith("charon stand-in stopped"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.expire_time).visibility)
    }

    @Test
    fun notificationButtonAndIconDriveTheVpn() {
        val main = main()
        choose(main, "Singapore")
        // Each notification() call inflates a fresh copy of the views, so every read and click
        // sees the current notification.
        notification().findViewById<View>(R.id.imgIcon).performClick()
        await(main, R.string.vpn_connected)
        assertTrue(log().contains("port 4521"))
        notification().findViewById<View>(R.id.but_prompt).performClick()
        await(main, R.string.vpn_idle)
        assertEquals(main.getString(R.string.notify_disconnected), notification().text(R.id.txtMsg))
        notification().findViewById<View>(R.id.but_prompt).performClick()
        await(main, R.string.vpn_connected)
    }

    @Test
    fun switchFromMobileToWifiWhileConnectedShowsToast() {
        val main = main()
        main.tap(R.id.btn_connect)
        await(main, R.string.vpn_connected)
        // Mobile comes first and wifi second; only the switch to wifi may leave network_switch as
        // the latest toast.
        for (type in intArrayOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) {
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            // The broadcast is the one the system sends on connectivity changes; the idle lets the
            // app's receiver run.
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            PhoneHost.idle(100)
            assertEquals(type == ConnectivityManager.TYPE_WIFI, ShadowToast.getTextOfLatestToast() == main.getString(R.string.network_switch))
        }
    }
}
