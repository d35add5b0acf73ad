/*
 * Session is the one way the tests reach app screens. register drives a first start to the main
 * screen, and next and reach step through the activities the app asks for. All of them read the
 * application's started-activity record, so an intent left unconsumed decides which screen next
 * follows.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.view.View
import com.mivenia.xspeed.host.ApiStandIn
import com.mivenia.xspeed.host.PhoneHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tests' one shared helper: the API stand-in and a first start that registers an account. */
object Session {
    val api: ApiStandIn get() = ApiStandIn.start()

    /** Waits until the app asks for another screen, then lets the phone start it. */
    fun next(current: Activity): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        PhoneHost.waitFor { app.peekNextStartedActivity() != null }
        // follow is called only after an intent exists, so it always has a screen to start.
        return PhoneHost.follow(current)
    }

    /** Follows the app, network answers included, until a screen of the given class is in front. */
    fun <T : Activity> reach(current: Activity, cls: Class<T>): T {
        var front = PhoneHost.follow(current)
        // Every screen in between is followed in turn; if the app never asks for the class, the
        // wait inside next gives out.
        while (!cls.isInstance(front)) front = next(front)
        return cls.cast(front)
    }

    /** First start, storage and phone allowed, "register" tapped: the new account's main screen. */
    fun register(): MainActivity {
        PhoneHost.grantStartPermissions()
        val splash = PhoneHost.launch()
        splash.findViewById<View>(R.id.register).performClick()
        return next(splash) as MainActivity
    }
}
