/*
 * Robolectric tests for the language screen. The list shows automatic, Simplified Chinese and
 * English with the current choice checked. Confirming a new pick restarts the main screen in that
 * language, including texts that come from the server such as point history. choose opens the
 * screen from the drawer, picks a row and returns the activity that confirming opens.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import com.mivenia.xspeed.SupportSteps.tap
import com.mivenia.xspeed.SupportSteps.text
import com.mivenia.xspeed.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    /** Language from the drawer, the row tapped and confirmed: the restarted main screen. */
    private fun choose(main: Activity, row: Int): Activity {
        val lang = tap(main, R.id.menu, R.id.language_layout)
        lang.findViewById<ListView>(R.id.language_list).getChildAt(row).performClick()
        return tap(lang, R.id.btn)
    }

    @Test
    fun pickingALanguageRestartsTheMainScreenInIt() {
        val main = Session.register()
        // Giving points creates one history entry whose message can be checked in the chosen
        // language.
        Session.api.givePoints(text(main, R.id.username_text), 30)
        val lang = tap(main, R.id.menu, R.id.language_layout)
        val list = lang.findViewById<ListView>(R.id.language_list)
        assertEquals(listOf("自动", "简体中文", "English"), (0..2).map { text(list.getChildAt(it), R.id.txtName) })
        // On a fresh install the automatic row is the checked one.
        assertEquals(listOf(true, false, false), (0..2).map { list.getChildAt(it).findViewById<CheckBox>(R.id.checkApp).isChecked })
        list.getChildAt(1).performClick()
        val zh = tap(lang, R.id.btn)
        assertTrue(zh is MainActivity)
        assertEquals("点击连接", text(zh, R.id.vpn_status))
        // Point history is reached through freeVip and then record, and its message arrives in
        // Chinese.
        val history = tap(tap(zh, R.id.freeVip), R.id.record).findViewById<ListView>(R.id.integral_record_list)
        PhoneHost.waitFor { history.childCount == 1 }
        assertEquals("客服赠送", text(history.getChildAt(0), R.id.msg_text))
        // Choosing row 2 switches the restarted main screen back to English.
        assertEquals("Tap to connect", text(choose(zh, 2), R.id.vpn_status))
    }

    @Test
    fun autoFollowsTheDeviceAndConfirmingWithoutAPickJustCloses() {
        val main = Session.register()
        val lang = tap(main, R.id.menu, R.id.language_layout)
        val list = lang.findViewById<ListView>(R.id.language_list)
        // Redrawn: the English row's view is reused for the checked row; that picks nothing.
        list.adapter.getView(0, list.getChildAt(2), list)
        lang.findViewById<View>(R.id.btn).performClick()
        // Confirming with no new pick only finishes the screen and starts no activity.
        assertTrue(lang.isFinishing)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        // Chinese then automatic gives English again, because automatic follows the device locale,
        // which is English under Robolectric by default.
        assertEquals("Tap to connect", text(choose(choose(main, 1), 0), R.id.vpn_status))
    }
}
