/*
 * Robolectric tests for the information screens: FAQ rows expand and collapse, the website grid
 * loads logos and opens a browser, the notice screen shows the first notice, and About shows the
 * version. tap starts at an activity, clicks the given view ids and returns the activity they
 * open. waitFor and idle let asynchronous loading and animations finish before the checks.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import com.mivenia.xspeed.SupportSteps.tap
import com.mivenia.xspeed.SupportSteps.text
import com.mivenia.xspeed.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    @Test
    fun faqTitleTapExpandsAndCollapsesItsAnswer() {
        val faq = tap(Session.register(), R.id.menu, R.id.feedback_layout)
        val list = faq.findViewById<ListView>(R.id.faq_list)
        // The FAQ list loads asynchronously and holds three entries.
        PhoneHost.waitFor { list.childCount == 3 }
        val row = list.getChildAt(0)
        assertEquals("How do I connect?", text(row, R.id.title_text))
        val answer = row.findViewById<View>(R.id.content_text)
        assertFalse(answer.isShown)
        row.findViewById<View>(R.id.title_wrap).performClick()
        // idle(100) lets the expand finish before visibility is checked.
        PhoneHost.idle(100)
        assertTrue(answer.isShown)
        assertEquals("Pick a line on the main screen and tap the connect button.", text(row, R.id.content_text))
        // Scrolled: the open row's view is reused for another question, then for this one again.
        list.adapter.getView(1, row, list)
        // Binding position 1 into the open row's view must hide the answer, so the open state
        // belongs to the position rather than to the view.
        assertEquals(View.GONE, answer.visibility)
        list.adapter.getView(0, row, list)
        assertTrue(answer.isShown)
        row.findViewById<View>(R.id.title_wrap).performClick()
        PhoneHost.idle(100)
        assertFalse(answer.isShown)
    }

    @Test
    fun websitesShowLogosAndATapOpensTheSiteInABrowser() {
        val sites = tap(Session.register(), R.id.menu, R.id.website_layout)
        val grid = sites.findViewById<GridView>(R.id.gridWebsite)
        PhoneHost.waitFor { grid.childCount == 3 }
        val cell = grid.getChildAt(1)
        assertEquals("OpenStreetMap", text(cell, R.id.website_name))
        // The logo loads asynchronously; a BitmapDrawable shows that the loaded image has been
        // set.
        PhoneHost.waitFor { cell.findViewById<ImageView>(R.id.website_icon).drawable is BitmapDrawable }
        cell.findViewById<View>(R.id.website_item).performClick()
        // nextStartedActivity takes the intent the tap started and removes it from the queue.
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.openstreetmap.org", browser.dataString)
    }

    @Test
    fun noticeShowsTheFirstNotice() {
        val notice = tap(Session.register(), R.id.gong_gao_layout)
        assertEquals("New line in Germany", text(notice, R.id.title))
        assertEquals("A VIP line in Frankfurt is now open.", text(notice, R.id.content))
    }

    @Test
    fun aboutShowsTheVersionName() {
        assertEquals("1.0", text(tap(Session.register(), R.id.menu, R.id.about_layout), R.id.version))
    }
}
