/*
 * Robolectric tests drive the main screen through the taps a user makes. They check the texts,
 * images and dialogs it shows and the activities it asks the system for. The top-level helpers
 * here read visible text from view trees and dialogs, replay lifecycle steps, and drive the line
 * and upgrade dialogs; ProductTest in the same package uses them too. Each test starts from
 * Session.register or relaunch, seeds ApiStandIn through Session.api, then polls with
 * PhoneHost.waitFor until the screen matches. The started record hands out intents in the order
 * the app issued them, and nextStartedActivity removes the one it returns, so every helper that
 * takes an intent shifts what the next one sees.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.host.PhoneHost
import com.mivenia.xspeed.model.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Texts a person sees in a window, joined. */
fun texts(v: View): String = when {
    // Hidden views and their whole subtrees add nothing, so text in a gone layout or a closed
    // drawer never matches an assertion.
    !v.isShown -> ""
    // Every TextView ends with a bar, buttons and edit fields included, so a title "A" above a
    // line "B" reads "A|B|". The assertions compare against strings joined this way.
    v is TextView -> v.text.toString() + "|"
    // Children are walked depth first in index order, which gives the reading order the expected
    // strings are written in.
    v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
    else -> ""
}

/**
 * The dialog's window must exist, which holds once the dialog has been shown.
 */
fun texts(d: Dialog) = texts(d.window!!.decorView)

/** The phone's record of the activities the app asked for. */
val started get() = shadowOf(RuntimeEnvironment.getApplication())

/** The newest alert on the screen. */
fun alert() = ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog

/**
 * The stored account's username, which the tests pass to ApiStandIn calls and which the share text
 * uses as the invitation code.
 */
val Activity.account: String get() = Config.get(this).userVo.username

/** The user leaves the app and comes back to this screen. */
fun comeBack(a: Activity) = InstrumentationRegistry.getInstrumentation().run {
    // The five callbacks run in the order the system uses for a trip to the background and back.
    // The test expects the screen to refresh its badge and VIP time only after this round.
    callActivityOnPause(a); callActivityOnStop(a); callActivityOnRestart(a); callActivityOnStart(a); callActivityOnResume(a)
}

/** The display draws frames while time passes (Robolectric draws none), so slides settle. */
fun frames(a: Activity) = repeat(40) {
    // A 1x1 bitmap is enough to make the decor view run a full draw pass, so animations that
    // advance on drawing take a step.
    a.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    // Forty frames of 16 ms each give about 640 ms of clock time for a drawer slide to finish.
    PhoneHost.idle(16)
}

/** Taps the line on the main screen, then the line at the row in the dialog. */
fun chooseLine(main: Activity, row: Int) {
    main.findViewById<View>(R.id.location_layout).performClick()
    val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listLocation)
    // The wait lets the list lay out its rows; before that getChildAt can find nothing at the row.
    PhoneHost.idle(100)
    // The row counts from the first visible child, so it must fall within the rows on screen.
    list.getChildAt(row).findViewById<View>(R.id.itemWrap).performClick()
}

/** A new start of the app: the splash signs the stored account in again. */
fun relaunch(): MainActivity = Session.reach(PhoneHost.launch(), MainActivity::class.java)

/** Register, and the account made mainland (or not) at its next start. */
fun relaunchAs(mainland: Boolean, version: Int = 1, url: String? = null): MainActivity {
    // Registering first gives a username to flag as mainland; both the flag and the version are
    // set before relaunch so that the new start reads them.
    val user = Session.register().account
    Session.api.setMainland(user, mainland)
    // With no url, ApiStandIn keeps its own download address; a given url lets a test check how
    // the app treats exactly that address.
    if (url == null) Session.api.setVersion(version) else Session.api.setVersion(version, url)
    return relaunch()
}

/** The upgrade offer on the main screen, accepted: the activity that the app then starts. */
fun acceptUpgrade(main: Activity): Intent {
    // The version answer arrives after the screen is up, so the helper polls for the alert with
    // the new-release text.
    PhoneHost.waitFor { texts(alert()).contains(main.getString(R.string.new_release)) }
    alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The activity starts only once the click has been handled, so the helper peeks until an
    // intent exists, then takes it.
    PhoneHost.waitFor { started.peekNextStartedActivity() != null }
    return started.nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainScreenShowsAccountNoticeLinesBadgeAndDrawer() {
        val main = Session.register()
        // A fresh account first sees the battery-saving alert. Its negative button dismisses it,
        // and the last relaunch checks that it stays away.
        val battery = alert()
        assertTrue(texts(battery).contains(main.getString(R.string.battery_save_msg)))
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("0 min", main.findViewById<TextView>(R.id.vip_left_prefix_main).text)
        // 3·86400 + 5·3600 + 30 seconds is 3 days, 5 hours and 30 seconds; the expected text "3
        // day 5 hour " carries no seconds.
        Session.api.giveVip(main.account, 3 * 86400L + 5 * 3600 + 30)
        var qid = 0L
        // The question goes through the app's own ApiRequest so that it belongs to this account;
        // the callback keeps the qid from the JSON answer, and the poll below waits for it.
        ApiRequest.get(main).addQuestion("Slow line", "") { qid = it.jsonNode!!["qid"].asLong }
        PhoneHost.waitFor { qid > 0 }
        Session.api.supportReply(qid, "Try Japan")
        // The reply shows only after the screen comes back, so the test waits after comeBack for
        // the badge and the new time together.
        comeBack(main)
        val left = main.findViewById<TextView>(R.id.vip_left_prefix_main)
        PhoneHost.waitFor { main.findViewById<View>(R.id.badge).isShown && left.text == "3 day 5 hour " }
        assertEquals("New line in Germany", main.findViewById<TextView>(R.id.gong_gao_text).text)
        assertEquals("United States", main.findViewById<TextView>(R.id.location_name).text)
        val flag = main.findViewById<ImageView>(R.id.location_flag).drawable
        // The flag is checked by the resource id its drawable was created from, because drawables
        // have no useful equality.
        assertEquals(R.drawable.us, shadowOf(flag).createdFromResId)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        main.findViewById<View>(R.id.menu).performClick()
        // frames must run between the toggle and the check, or the drawer is still mid-slide and
        // isDrawerOpen is false.
        frames(main)
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        main.findViewById<View>(R.id.menu).performClick()
        frames(main)
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))
        // A relaunch runs the splash sign-in again, and the battery alert must not be among the
        // dialogs still showing.
        val again = relaunch()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && texts(it).contains(again.getString(R.string.battery_save_msg)) })
    }

    @Test
    fun mainlandLayoutHasNoAdOthersShowTheStandInAd() {
        val other = Session.register()
        // The ad frame fills asynchronously, so the test waits for its text before changing the
        // account.
        PhoneHost.waitFor { texts(other.findViewById(R.id.ad_frame)).contains("Sample ad") }
        Session.api.setMainland(other.account, true)
        val mainland = relaunch()
        // The mainland start inflates a layout without ad_frame at all, so the lookup gives null
        // rather than a hidden view.
        assertNull(mainland.findViewById(R.id.ad_frame))
    }

    @Test
    fun mainlandUpgradeDownloadsTheApkAndOpensTheInstaller() {
        // Version 2 makes the main screen offer the upgrade, as acceptUpgrade waits for. For a
        // mainland account, accepting leads to an install intent.
        val install = acceptUpgrade(relaunchAs(true, 2))
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The data URI must end in the downloaded file's name, and the type is the package-archive
        // MIME type the installer handles.
        assertTrue(install.dataString!!.endsWith("/xspeed-release.apk"))
    }

    @Test
    fun otherUsersGetTheStoreMessage() {
        val main = relaunchAs(false, 2)
        PhoneHost.waitFor { texts(alert()).contains(main.getString(R.string.new_release_google_play)) }
        // For a non-mainland account the same offer shows the store text, and its positive button
        // is not visible.
        assertFalse(alert().getButton(DialogInterface.BUTTON_POSITIVE).isShown)
    }

    @Test
    fun upgradeUrlThatIsNoApkOpensTheBrowser() {
        // A url that does not name an apk file is expected to be handed unchanged to an
        // ACTION_VIEW intent.
        val browser = acceptUpgrade(relaunchAs(true, 2, "https://downloads.example/release"))
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://downloads.example/release", browser.dataString)
    }

    @Test
    fun freeLineIsChosenVipLineIsRefusedWithTheChargeDialog() {
        val main = Session.register()
        // Row 2 is a free line, so the name and flag change to it.
        chooseLine(main, 2)
        assertEquals("Singapore", main.findViewById<TextView>(R.id.location_name).text)
        assertEquals(R.drawable.sg, shadowOf(main.findViewById<ImageView>(R.id.location_flag).drawable).createdFromResId)
        // Row 1 is a VIP line. The name stays on the line chosen before, and the charge alert's
        // positive button leads on to ProductActivity.
        chooseLine(main, 1)
        assertEquals("Singapore", main.findViewById<TextView>(R.id.location_name).text)
        assertTrue(texts(alert()).contains(main.getString(R.string.vip_location_err_msg)))
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Session.next(main) is ProductActivity)
    }

    @Test
    fun lineDialogOpensOnlyWhileDisconnected() {
        val main = Session.register()
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN before
        // With prepare giving null no consent screen is started, so connecting goes straight on to
        // the tunnel.
        main.findViewById<View>(R.id.btn_connect).performClick()
        val status = main.findViewById<TextView>(R.id.vpn_status)
        // follow inside the poll lets any activity the connect flow starts run while the status
        // text is watched.
        PhoneHost.waitFor { PhoneHost.follow(main); status.text == main.getString(R.string.vpn_connected) }
        // The latest dialog is kept so that identity can prove the tap while connected only
        // toasted and opened no new dialog.
        val before = ShadowDialog.getLatestDialog()
        main.findViewById<View>(R.id.location_layout).performClick()
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast())
        assertTrue(before === ShadowDialog.getLatestDialog())
    }

    @Test
    fun shareSendsTheContentAndLinkWithTheUsername() {
        val main = Session.register()
        main.findViewById<View>(R.id.share).performClick()
        // Share is expected to start its ACTION_SEND intent at once, so the intent is taken
        // without waiting.
        val send = started.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Get free VIP time: sign up with my invitation code ${main.account} https://invite.example/download",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun deepLinkOnLaunchShowsTheSnackbarNoneLogs() {
        val main = Session.register()
        // A plain launch should log that no link was found and show no snackbar.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.contains("no link found") })
        assertFalse(PhoneHost.screen(main).contains("deep link"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/invite?code=1"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The link is resolved against the manifest to find the activity that handles it. That
        // activity is then started by explicit class, as the system would do when a browser opens
        // the link.
        val opens = main.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        val linked = PhoneHost.follow(PhoneHost.start(link.setClassName(opens.packageName, opens.name)))
        assertTrue(PhoneHost.screen(linked).contains("Found deep link!"))
    }
}
