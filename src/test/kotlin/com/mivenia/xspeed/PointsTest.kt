/*
 * Robolectric tests of the points screen and its history cover the balance, invitation counts,
 * rules, hour exchange, code binding, the invite share and server failures. The private helpers
 * open the screen and wait until its text is filled in, submit the exchange form, and open the
 * bind dialog. State such as friends, points and failures is seeded through
 * SupportSteps.friendSignsUp and Session.api before the screen loads it. Exchange and bind both
 * ask in a dialog that press(-1) confirms, and the SupportSteps dialog helpers always act on the
 * latest dialog.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.mivenia.xspeed.SupportSteps.dialog
import com.mivenia.xspeed.SupportSteps.message
import com.mivenia.xspeed.SupportSteps.press
import com.mivenia.xspeed.SupportSteps.tap
import com.mivenia.xspeed.SupportSteps.text
import com.mivenia.xspeed.SupportSteps.toast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.mivenia.xspeed.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointsTest {
    /** The points screen opened from the main screen, once its activity data has come. */
    private fun points(main: Activity, vararg taps: Int): Activity {
        val p = tap(main, *taps)
        // msgText starts out as a template holding %s. It is gone only once the activity data has
        // been put in, so its absence marks the load as done.
        PhoneHost.waitFor { !text(p, R.id.msgText).contains("%s") }
        return p
    }

    private fun exchange(p: Activity, hours: String) {
        // The hours go in as typed text, so an empty string exercises the screen's own input
        // check.
        p.findViewById<EditText>(R.id.hourEdit).setText(hours)
        p.findViewById<View>(R.id.exchangeBtn).performClick()
    }

    /** Taps bind: the code dialog's field, prefilled from the clipboard. */
    private fun codeField(p: Activity): EditText {
        p.findViewById<View>(R.id.bindBtn).performClick()
        // The dialog's field has no app id, so it is found by class as the first EditText in the
        // window.
        return SupportSteps.find(dialog().window!!.decorView, EditText::class.java)!!
    }

    @Test
    fun pointsShowBalanceInvitationsRulesAndExchangeHours() {
        val me = text(Session.register(), R.id.username_text)
        // The friend signs up with this account's code before the relaunch, so the screen loads
        // one invitation and the points for it.
        SupportSteps.friendSignsUp(me)
        val p = points(Session.reach(PhoneHost.launch(), MainActivity::class.java), R.id.freeVip)
        assertEquals("50", text(p, R.id.integral_num))
        assertEquals("1", text(p, R.id.numberOfInvitationsText))
        assertEquals("Get 50 points for each friend who binds your invitation code.", text(p, R.id.bindMsgText))
        assertEquals("Bind an invitation code to get 24 hours of VIP time.", text(p, R.id.msgText))
        p.findViewById<View>(R.id.activityRulesText).performClick()
        assertTrue(message().endsWith("10 points buy one hour of VIP time."))
        // At 10 points an hour, 2 hours cost 20 points, taking the balance from 50 to 30.
        exchange(p, "2")
        assertEquals("Exchange 20 points for 2 hours of VIP time?", message())
        press(-1)
        // The balance after an exchange is shown as "30.0", unlike the "50" first loaded, so the
        // poll compares against that decimal form.
        PhoneHost.waitFor { text(p, R.id.integral_num) == "30.0" }
        assertEquals("20 points exchanged for 2 hours of VIP time", toast())
    }

    @Test
    fun exchangeRefusesNoHoursAndTooFewPoints() {
        val p = points(Session.register(), R.id.freeVip)
        // An empty field is refused by toast before any dialog.
        exchange(p, "")
        assertEquals(p.getString(R.string.hourInputMsg), toast())
        // One hour costs 10 points, which a new account lacks, so this refusal comes only after
        // the confirm is pressed.
        exchange(p, "1")
        press(-1)
        assertEquals(p.getString(R.string.notEnoughPoints), toast())
    }

    @Test
    fun bindingACopiedInvitationCodeFromTheDrawerTurnsTheButtonToUnbind() {
        val friend = SupportSteps.friendSignsUp()
        val main = Session.register()
        val clipboard = main.getSystemService(ClipboardManager::class.java)
        // The friend's username is put on the clipboard as the code; codeField then expects the
        // dialog to be prefilled with it.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", friend))
        val p = points(main, R.id.menu, R.id.integral_record_layout)
        assertEquals(friend, codeField(p).text.toString())
        press(-1)
        // A successful bind hides the bind layout and turns the button's text to unbind.
        PhoneHost.waitFor { p.findViewById<View>(R.id.bindLayout).visibility == View.GONE }
        assertEquals(p.getString(R.string.unbind), text(p, R.id.bindBtn))
        assertEquals("Bound: 20 points and 24 hours of VIP time", message())
    }

    @Test
    fun bindRefusesEmptyOwnAndUnknownCodes() {
        val main = Session.register()
        val p = points(main, R.id.freeVip)
        codeField(p).setText("")
        press(-1)
        assertEquals(p.getString(R.string.codeInputMsg), toast())
        // Each pair is a code and the toast it must produce: this account's own username, then
        // "1", which the test expects no account to have.
        for ((code, msg) in listOf(text(main, R.id.username_text) to "This is your own invitation code", "1" to "No such invitation code")) {
            codeField(p).setText(code)
            press(-1)
            PhoneHost.waitFor { toast() == msg }
        }
        // After every refusal the bind layout must still be visible.
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.bindLayout).visibility)
    }

    @Test
    fun inviteIsSharedOrCopied() {
        val main = Session.register()
        val me = text(main, R.id.username_text)
        val p = points(main, R.id.freeVip)
        val invite = "Get free VIP time: sign up with my invitation code $me https://invite.example/download"
        p.findViewById<View>(R.id.inviteNowBtn).performClick()
        assertEquals(invite, message())
        // Positive shares the invite with ACTION_SEND; the second open below uses negative, which
        // copies the same text to the clipboard.
        press(-1)
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT))
        p.findViewById<View>(R.id.inviteNowBtn).performClick()
        press(-2)
        assertEquals(invite, p.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(p.getString(R.string.copy_success), toast())
    }

    @Test
    fun historyShowsSignedColouredRecords() {
        val main = Session.register()
        // Support gives 30 points, and exchanging 1 hour for 10 leaves 20, shown as "20.0".
        Session.api.givePoints(text(main, R.id.username_text), 30)
        val p = points(Session.reach(PhoneHost.launch(), MainActivity::class.java), R.id.freeVip)
        exchange(p, "1")
        press(-1)
        PhoneHost.waitFor { text(p, R.id.integral_num) == "20.0" }
        val h = tap(p, R.id.record)
        val list = h.findViewById<ListView>(R.id.integral_record_list)
        PhoneHost.waitFor { list.childCount == 2 }
        // The list is expected newest first, so row 0 is the exchange at -10 and row 1 the grant
        // at +30, each sign with its own text colour.
        val rows = (0..1).map { list.getChildAt(it) }
        assertEquals("Exchanged for 1 hours of VIP time", text(rows[0], R.id.msg_text))
        assertEquals("-10", text(rows[0], R.id.integral_text))
        assertEquals(Color.parseColor("#459B39"), rows[0].findViewById<TextView>(R.id.integral_text).currentTextColor)
        assertEquals("Given by support", text(rows[1], R.id.msg_text))
        assertEquals("+30", text(rows[1], R.id.integral_text))
        assertEquals(Color.parseColor("#E93E44"), rows[1].findViewById<TextView>(R.id.integral_text).currentTextColor)
    }

    @Test
    fun pointsAndHistoryShowTheServersFailureAndHistoryRetries() {
        // The first activity load fails. The screen only toasts, and an exchange then opens no
        // dialog, which the unchanged latest dialog proves.
        Session.api.failNext("/api/getActivities")
        val p = tap(Session.register(), R.id.freeVip)
        PhoneHost.waitFor { toast() == "Service unavailable, try again" }
        val shown = ShadowDialog.getLatestDialog()
        exchange(p, "1")
        assertSame(shown, ShadowDialog.getLatestDialog())
        // Clearing toasts lets the history's own error be told apart from the one shown before.
        ShadowToast.reset()
        // The history load is failed through the same path; it shows retry in textMsg, and tapping
        // it reloads until the empty view shows and the loading view is gone.
        Session.api.failNext("/api/getActivities")
        val h = tap(p, R.id.record)
        PhoneHost.waitFor { text(h, R.id.textMsg) == h.getString(R.string.retry) }
        assertEquals("Service unavailable, try again", toast())
        h.findViewById<View>(R.id.textMsg).performClick()
        PhoneHost.waitFor { h.findViewById<View>(R.id.empty).isShown }
        assertEquals(View.GONE, h.findViewById<View>(R.id.loadingWrap).visibility)
    }
}
