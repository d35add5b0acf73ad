/*
 * Shared helpers for the points, ticket and settings tests read texts, tap through to the next
 * screen, and reach the latest dialog and toast. They also replay a back press with Robolectric's
 * ActivityController and post forms to ApiStandIn the way another phone would. The dialog helpers
 * always act on the latest dialog shown, so a test must open the dialog it means to press last.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivenia.xspeed.host.PhoneHost
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Steps the points, ticket and settings tests share. */
object SupportSteps {
    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()

    /** Taps the views in turn (a drawer entry after the menu), then follows to the screen they open. */
    fun tap(a: Activity, vararg ids: Int): Activity {
        for (id in ids) a.findViewById<View>(id).performClick()
        // Session.next waits for the intent the last tap asked for, so the final id must be one
        // that opens a screen.
        return Session.next(a)
    }

    /** The first view of the class in the tree (a dialog's own views have no ids of the app). */
    fun <T : View> find(v: View, cls: Class<T>): T? {
        if (cls.isInstance(v)) return cls.cast(v)
        // The search is depth first in child order, and the first match in that order wins.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls)?.let { return it }
        return null
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Presses a button of the dialog in front (-1 positive, -2 negative). */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        // The wait lets the click's handlers, and any request they start, run before the caller
        // reads a toast or dialog.
        PhoneHost.idle(100)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The lifecycle controller PhoneHost.start built the activity with (Robolectric keeps it in the shadow). */
    fun controller(a: Activity): ActivityController<*> = ReflectionHelpers.getField(shadowOf(a), "controller")

    /**
     * The user leaves the top screen: the system shows the one under it again, with the top's result
     * when it was started for one, and stops the top.
     */
    fun back(top: Activity, under: Activity): Activity {
        // The order mirrors the system's. Under is stopped, as it sat behind top; top pauses;
        // under restarts, takes any result, and resumes; only then is top stopped and destroyed.
        controller(under).pause().stop()
        controller(top).pause()
        controller(under).restart()
        // Drains every start-for-result that under recorded. A result is delivered only if one
        // matches top's intent, and filterEquals compares action, data, type, class and
        // categories, not extras.
        if (generateSequence { shadowOf(under).nextStartedActivityForResult }.any { it.intent.filterEquals(top.intent) }) {
            shadowOf(under).receiveResult(top.intent, shadowOf(top).resultCode, shadowOf(top).resultIntent)
        }
        controller(under).resume()
        controller(top).stop().destroy()
        // The 600 ms wait lets work posted on the return, such as a toast, run before the caller
        // checks it.
        PhoneHost.idle(600)
        return under
    }

    /** What another phone does with the API: a form post, its JSON answer. */
    fun post(path: String, form: String): JsonObject {
        // The form must already be URL-encoded, as friendSignsUp does for the code.
        val body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)
        val call = OkHttpClient().newCall(Request.Builder().url(Session.api.baseUrl() + path).post(body).build())
        // The call blocks the test thread, and the answer must be a JSON object or parsing throws.
        return JsonParser.parseString(call.execute().body()!!.string()).asJsonObject
    }

    /** Another phone signs up, with an invitation code or none; returns the new username. */
    fun friendSignsUp(code: String = ""): String =
        post("/api/autoRegister1", "code=" + URLEncoder.encode(code, "UTF-8"))["username"].asString
}
