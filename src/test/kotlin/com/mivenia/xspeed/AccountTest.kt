/*
 * Robolectric tests that drive account flows end to end: auto-registering, starting again with the
 * kept username, logging in, recovering by payment id, changing the password and copying the
 * username. post calls an API path directly, and Session.api changes server-side state. Session
 * and PhoneHost launch the app, follow it from activity to activity and wait for asynchronous
 * work. other creates a second account as if on another phone, and paid makes that account pay so
 * its payment id can drive recovery. Each test checks views, toasts or dialogs rather than
 * internal state.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.mivenia.xspeed.SupportSteps.post
import com.mivenia.xspeed.SupportSteps.text
import com.mivenia.xspeed.SupportSteps.toast
import com.mivenia.xspeed.host.PhoneHost
import com.mivenia.xspeed.utils.EncryptUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each test reads the Robolectric application created for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** An account registered on another phone: username, password, token. */
    private fun other(): JsonObject = post("/api/autoRegister1", "code=")

    /** The other phone's account pays an order; the payment id. */
    private fun paid(a: JsonObject): String {
        val u = a["username"].asString
        post("/api/submitOrder", "username=$u&token=${a["token"].asString}&productId=1&payType=wx")
        // lastOrder finds the order just submitted, and markPaid settles it without any wx payment
        // step.
        return Session.api.markPaid(Session.api.lastOrder(u))
    }

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** A fresh phone: the splash's login-type choices. */
    private fun splash(): Activity {
        // Permissions are granted first so launch reaches the splash's login choices instead of
        // the denied path tested in FirstStartTest.
        PhoneHost.grantStartPermissions()
        return PhoneHost.launch()
    }

    /**
     * Scans every dialog shown so far and returns the first message mentioning VIP days, or null
     * when there is none.
     */
    private fun giveAway(): String? = ShadowDialog.getShownDialogs().map {
        it.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }.firstOrNull { it != null && it.contains("days of VIP") }

    @Test
    fun nextStartAutoRegistersKeptUsername() {
        val name = text(Session.register(), R.id.username_text)
        // A fresh launch must reach MainActivity under the name registered before, which works
        // only if the username was kept.
        assertEquals(name, text(Session.reach(PhoneHost.launch(), MainActivity::class.java), R.id.username_text))
    }

    @Test
    fun refusedSecretShowsServerMessageAndRetryStartsAgain() {
        val name = text(Session.register(), R.id.username_text)
        // Registering the kept name from deviceId x, with md5 of name + "x" as the secret, makes
        // the app's own start fail with the message checked below.
        val taken = post("/api/autoRegister", "username=$name&deviceId=x&secret=" + EncryptUtil.md5(name + "x"))
        val splash = PhoneHost.launch()
        PhoneHost.waitFor { splash.findViewById<View>(R.id.retry_wrapper).isShown }
        assertEquals("This account belongs to another device", text(splash, R.id.textError))
        post("/api/orderRecover", "paymentId=" + paid(taken)) // its payment id frees the account
        // After the account is freed, retry reruns the start and now reaches the main screen under
        // the same name.
        click(splash, R.id.btn_retry)
        assertEquals(name, text(Session.reach(splash, MainActivity::class.java), R.id.username_text))
    }

    @Test
    fun registerWithInvitationCodeGivesDays() {
        val code = other()["username"].asString
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The other account's username is on the clipboard before the splash starts, and the
        // splash must copy it into codeInput.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
        val splash = splash()
        assertEquals(code, text(splash, R.id.codeInput))
        click(splash, R.id.register)
        val main = Session.next(splash)
        // A valid invitation code gives 3 days; the next test shows that an empty code gives 0.
        assertEquals("You have received 3 days of VIP time.", giveAway())
        val name = text(main, R.id.username_text)
        assertEquals(name, text(Session.reach(PhoneHost.launch(), MainActivity::class.java), R.id.username_text))
    }

    @Test
    fun registerWithEmptyCodeGivesNoDays() {
        Session.register()
        assertEquals("You have received 0 days of VIP time.", giveAway())
    }

    @Test
    fun loginShowsAccountInDrawer() {
        val a = other()
        val splash = splash()
        click(splash, R.id.login)
        val login = PhoneHost.follow(splash)
        click(login, R.id.login)
        // Empty fields give login_err.
        assertEquals(app.getString(R.string.login_err), toast())
        type(login, R.id.username, a["username"].asString)
        type(login, R.id.password, "wrong")
        click(login, R.id.login)
        // A wrong password gives the message the server returns.
        toastIs("Wrong username or password")
        type(login, R.id.password, a["password"].asString)
        click(login, R.id.login)
        val main = Session.next(login)
        assertEquals(a["username"].asString, text(main, R.id.username_text))
        assertEquals(a["password"].asString, text(main, R.id.password_text))
    }

    @Test
    fun orderRecoverSignsInThePayingAccount() {
        val a = other()
        val paymentId = paid(a)
        val splash = splash()
        click(splash, R.id.order)
        val recover = PhoneHost.follow(splash)
        click(recover, R.id.login)
        // An empty order number gives the vip_recover_title toast.
        assertEquals(app.getString(R.string.vip_recover_title), toast())
        type(recover, R.id.order, "nope")
        click(recover, R.id.login)
        toastIs("No payment with this order number")
        type(recover, R.id.order, paymentId)
        click(recover, R.id.login)
        assertEquals(a["username"].asString, text(Session.next(recover), R.id.username_text))
    }

    @Test
    fun vipRecoverSwitchesAccountAndRestartsSplash() {
        val a = other()
        val paymentId = paid(a)
        val main = Session.register()
        click(main, R.id.vip_recover)
        val recover = PhoneHost.follow(main)
        click(recover, R.id.recover_btn)
        assertEquals(app.getString(R.string.vip_recover_title), toast())
        type(recover, R.id.order_no_edit, paymentId)
        click(recover, R.id.recover_btn)
        // waitFor polls until the recovery has started an activity; peek leaves that intent queued
        // for Session.reach to follow.
        PhoneHost.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(app).peekNextStartedActivity().component!!.className)
        assertEquals(app.getString(R.string.vip_recover), toast())
        assertEquals(a["username"].asString, text(Session.reach(recover, MainActivity::class.java), R.id.username_text))
    }

    @Test
    fun changePasswordChecksThenDrawerShowsNewPassword() {
        val main = Session.register()
        click(main, R.id.update_password)
        val update = PhoneHost.follow(main)
        fun submit(vararg f: String) {
            for ((i, id) in listOf(R.id.password, R.id.new_password, R.id.verify_password).withIndex()) type(update, id, f[i])
            click(update, R.id.update_password)
        }
        // Each pair is the typed old, new and verify passwords and the toast expected; the four
        // cases cover each empty field and a mismatch.
        for ((f, msg) in listOf(listOf("", "n", "n") to R.string.input_old_password,
                listOf("o", "", "n") to R.string.input_new_password, listOf("o", "n", "") to R.string.input_verify_password,
                listOf("o", "n", "m") to R.string.verify_password_err)) {
            submit(*f.toTypedArray())
            assertEquals(app.getString(msg), toast())
        }
        submit("wrong", "n3w", "n3w")
        toastIs("The old password is wrong")
        // The current password is read from the drawer, where registration put it.
        submit(text(main, R.id.password_text), "n3w", "n3w")
        toastIs(app.getString(R.string.update_success))
        PhoneHost.waitFor { update.isFinishing }
        // Delivering a result to main simulates returning from the update screen; the drawer must
        // show the new password even with RESULT_CANCELED.
        shadowOf(main).receiveResult(Intent(main, UpdatePasswordActivity::class.java), Activity.RESULT_CANCELED, null)
        assertEquals("n3w", text(main, R.id.password_text))
    }

    @Test
    fun tappingUsernameCopiesIt() {
        val main = Session.register()
        click(main, R.id.username_text)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text(main, R.id.username_text), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.copy_success), toast())
    }
}
