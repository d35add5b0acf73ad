/*
 * Robolectric tests that drive the support-ticket screens: each registers an account through
 * Session, opens Tickets from the drawer, creates tickets or replies, and uses Session.api to make
 * support answer or to fail a call. pickFromAlbum loads the shadow content resolver with a picture
 * and a cursor before answering the picker, so the app reads the image through its URI. The camera
 * test instead writes the file named by the capture intent. Lists fill asynchronously, so row
 * waits through PhoneHost for the exact row count before touching a row.
 */
package com.mivenia.xspeed

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.CursorIndexOutOfBoundsException
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import com.mivenia.xspeed.SupportSteps.back
import com.mivenia.xspeed.SupportSteps.find
import com.mivenia.xspeed.SupportSteps.tap
import com.mivenia.xspeed.SupportSteps.text
import com.mivenia.xspeed.SupportSteps.toast
import com.mivenia.xspeed.host.PhoneHost
import com.mivenia.xspeed.model.TicketVo
import com.ortiz.touchview.TouchImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TicketsTest {
    /**
     * Add image, album: the gallery answers with its content URI; the phone's resolver gives the
     * picture's bytes and, queried, its file path (DATA column), or no row when it has no path.
     */
    private fun pickFromAlbum(a: Activity, withPath: Boolean = true) {
        // The add-image control opens a chooser dialog, so its album button exists only after this
        // click; that button starts the pick intent checked below.
        a.findViewById<View>(R.id.addImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_pop_album).performClick()
        val f = File(a.getExternalFilesDir(null), "picked.png")
        f.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://com.example.gallery/images/7")
        // The supplier is called on each open, so every read of the URI starts a fresh stream at
        // the beginning of the file.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        // Whatever column is asked for maps to index 0; with withPath false, moveToFirst reports
        // no row and getString throws like a read from an empty cursor.
        shadowOf(a.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = withPath
            override fun getColumnIndex(c: String) = 0
            override fun getString(i: Int): String = if (withPath) f.path else throw CursorIndexOutOfBoundsException(-1, 0)
            override fun close() {}
        })
        // This intent goes back to receiveResult, which uses it to find the request code the
        // picker was started with.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Once the list holds n rows, row pos scrolled into view. */
    private fun row(a: Activity, id: Int, n: Int, pos: Int): View {
        val list = a.findViewById<ListView>(id)
        // Reading children before the count is exactly n could find missing or stale rows.
        PhoneHost.waitFor { list.adapter?.count == n }
        list.setSelection(pos)
        PhoneHost.idle(100)
        // Children are numbered from the first visible row: with firstVisiblePosition 1, row 3 is
        // child 2.
        return list.getChildAt(pos - list.firstVisiblePosition)
    }

    /** Tickets from the drawer, a new ticket sent with the text (and a picked image); back on the list. */
    private fun newTicket(main: Activity, content: String, image: Boolean): Activity {
        val list = tap(main, R.id.menu, R.id.ticket_layout)
        val add = tap(list, R.id.addTicket)
        if (image) {
            val preview = add.findViewById<ImageView>(R.id.addImage)
            // The drawable before picking is kept so the wait below can see it replaced by the
            // decoded picture, which shows the pick was handled before sending.
            val icon = preview.drawable
            pickFromAlbum(add)
            PhoneHost.waitFor { preview.drawable !== icon }
        }
        add.findViewById<EditText>(R.id.content_edit).setText(content)
        add.findViewById<View>(R.id.send).performClick()
        // The list screen is returned to only after the add screen has finished following the
        // send.
        PhoneHost.waitFor { add.isFinishing }
        return back(add, list)
    }

    @Test
    fun newTicketWithAnAlbumImageIsListedAndASupportReplyShowsItsBadge() {
        val main = Session.register()
        val row = row(newTicket(main, "My line drops", true), R.id.ticket_list, 1, 0)
        assertEquals("My line drops", text(row, R.id.title))
        assertEquals(View.GONE, row.findViewById<View>(R.id.badge).visibility)
        // The row's tag carries the ticket; its qid tells the fake server which ticket support
        // answers.
        Session.api.supportReply((row.tag as TicketVo).qid, "Try another line")
        val list = tap(main, R.id.menu, R.id.ticket_layout)
        val replied = row(list, R.id.ticket_list, 1, 0)
        assertTrue(replied.findViewById<View>(R.id.badge).isShown)
        list.findViewById<ListView>(R.id.ticket_list).performItemClick(replied, 0, 0)
        val first = row(Session.next(list), R.id.listTicket, 2, 0)
        assertTrue(first.findViewById<ImageView>(R.id.ticket_image).isShown)
        // The image view's tag is the picture's address, which must lie under /upload/, so the
        // picture reached the server.
        assertTrue((first.findViewById<View>(R.id.ticket_image).tag as String).contains("/upload/"))
    }

    @Test
    fun newTicketNeedsContentAndTheCameraNeedsItsPermission() {
        val add = tap(tap(Session.register(), R.id.menu, R.id.ticket_layout), R.id.addTicket)
        add.findViewById<View>(R.id.send).performClick()
        assertEquals(add.getString(R.string.error_content_empty), toast())
        add.findViewById<View>(R.id.addImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_pop_camera).performClick()
        val ask = shadowOf(add).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // The denial goes straight to the activity, as the system would deliver it; the app must
        // then toast open_camera_msg instead of opening the camera.
        add.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(add.getString(R.string.open_camera_msg), toast())
    }

    /** A text ticket answered by support, opened from the list. */
    private fun ticketDetail(): Activity {
        val list = newTicket(Session.register(), "Slow at night", false)
        val row = row(list, R.id.ticket_list, 1, 0)
        Session.api.supportReply((row.tag as TicketVo).qid, "Which line?")
        list.findViewById<ListView>(R.id.ticket_list).performItemClick(row, 0, 0)
        return Session.next(list)
    }

    @Test
    fun ticketDetailShowsBubblesTakesTextAndImageRepliesAndShowsImagesFullScreen() {
        val d = ticketDetail()
        val mine = row(d, R.id.listTicket, 2, 0)
        val theirs = row(d, R.id.listTicket, 2, 1)
        assertEquals("You", text(mine, R.id.textFrom))
        assertEquals("Support", text(theirs, R.id.textFrom))
        // True when the bubble's left margin is larger than its right one, which pushes it to the
        // right side: own messages sit there, support's sit on the left.
        val side = { r: View -> (r.findViewById<View>(R.id.itemWrap).layoutParams as MarginLayoutParams).let { it.leftMargin > it.rightMargin } }
        assertTrue(side(mine))
        assertFalse(side(theirs))
        d.findViewById<EditText>(R.id.input).setText("Japan")
        d.findViewById<View>(R.id.btnReply).performClick()
        assertEquals("Japan", text(row(d, R.id.listTicket, 3, 2), R.id.textContent))
        assertEquals("", text(d, R.id.input))
        // No file path this time, so the reply picture has to come from the URI stream; it becomes
        // the fourth entry.
        pickFromAlbum(d, false)
        val mineWithImage = row(d, R.id.listTicket, 4, 3)
        val image = mineWithImage.findViewById<ImageView>(R.id.ticket_image)
        assertTrue(image.isShown)
        image.performClick()
        PhoneHost.idle(100)
        val full = ShadowDialog.getLatestDialog()
        assertTrue(full.isShowing)
        find(full.window!!.decorView, TouchImageView::class.java)!!.performClick()
        assertFalse(full.isShowing)
        // Scrolled: that row's view is reused for support's reply, whose image sits at the start.
        val list = d.findViewById<ListView>(R.id.listTicket)
        // Passing an own image row to getView for support's entry checks that the adapter resets
        // the image's alignment and does not keep the recycled one.
        val placed = list.adapter.getView(1, mineWithImage, list).findViewById<View>(R.id.ticket_image).layoutParams as RelativeLayout.LayoutParams
        // Resolving for left to right turns start and end rules into left and right rules, so an
        // end-aligned image would show here as ALIGN_PARENT_RIGHT; 0 means the rule is not set.
        placed.resolveLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        assertEquals(0, placed.getRule(RelativeLayout.ALIGN_PARENT_RIGHT))
    }

    @Test
    fun aPhotoIsRepliedEvenWhenTheScreenWasRecreatedWhileTheCameraWasOpen() {
        val d = ticketDetail()
        row(d, R.id.listTicket, 2, 0)
        shadowOf(d.application).grantPermissions(Manifest.permission.CAMERA)
        d.findViewById<View>(R.id.addImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_pop_camera).performClick()
        val shot = shadowOf(d).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The capture intent names the file for the photo; the JPEG is written under its last path
        // segment in the external cache dir, as the camera would write it.
        val target = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(d.externalCacheDir, target.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Recreation drops the activity's fields, and the result goes to the new instance; the app
        // must still find the photo there for the third entry to appear.
        val again = SupportSteps.controller(d).recreate().get() as Activity
        shadowOf(again).receiveResult(shot, Activity.RESULT_OK, Intent())
        assertTrue(row(again, R.id.listTicket, 3, 2).findViewById<ImageView>(R.id.ticket_image).isShown)
    }

    @Test
    fun anEmptyReplyIsRefusedAFailedImageReplyShowsTheServersMessage() {
        val d = ticketDetail()
        row(d, R.id.listTicket, 2, 0)
        d.findViewById<View>(R.id.btnReply).performClick()
        assertEquals(d.getString(R.string.reply_question_err), toast())
        // The fake server fails the next reply call, so the album reply must end in a toast with
        // the server's own message.
        Session.api.failNext("/api/replyQuestion")
        pickFromAlbum(d)
        PhoneHost.waitFor { toast() == "Service unavailable, try again" }
    }
}
