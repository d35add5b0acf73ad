/*
 * Stand-in for the phone: the program's host is Robolectric. This class does the host's part and
 * no more: it boots the real MainApplication (Robolectric reads the manifest), launches the
 * launcher activity as the phone would, follows each activity it hands over to, lets the main
 * looper run and prints what is showing. Loading it starts the API stand-in (ApiStandIn) and points
 * the app at it. The README's start command runs its start() test alone.
 */
package com.mivenia.xspeed.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.mivenia.xspeed.MainActivity;
import com.mivenia.xspeed.api.ApiRequest;
import com.mivenia.xspeed.logic.VpnStateService;
import com.mivenia.xspeed.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as a phone would on a first start. launch() clears the app's
 * static singletons and FileProvider's cache, reruns onCreate, then starts MainActivity. follow()
 * idles the main looper and starts each requested service and activity until none is pending.
 * Services sit in one shared map, are created once per process and are registered for binding, and
 * startId rises across all of them. The static block must run before any app class loads.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    static {
        // The API stand-in, and the setting that points the app at it, before any app class
        // reads HttpUtil.apiRoots.
        ApiStandIn.start();
    }

    /** What the user allows at the first start's permission prompt. */
    public static void grantStartPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    /**
     * Taps the launcher icon in a fresh app process: MAIN/LAUNCHER intent to MainActivity, then
     * follows hand-overs.
     */
    public static Activity launch() {
        newProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return follow(start(intent));
    }

    /**
     * A new process: the app's static singletons and FileProvider's cached folders start empty,
     * as the phone's process would, the Application's onCreate runs on them (Robolectric ran it
     * before, on the last test's), and the app's services are created anew. VpnStateService is
     * bindable from the start.
     */
    private static void newProcess() {
        try {
            for (String[] f : new String[][] {{Config.class.getName(), "config"},
                    {ApiRequest.class.getName(), "instance"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The same Application object gets onCreate again, whereas a phone's new process builds a
        // new instance, so state set in its constructor or field initialisers carries over here.
        RuntimeEnvironment.getApplication().onCreate();
        services.clear();
        service(VpnStateService.class);
    }

    /** The running instance of an app service, created (and made bindable) on first use. */
    public static <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            Application app = RuntimeEnvironment.getApplication();
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, cls), s.onBind(new Intent(app, cls)));
        }
        return cls.cast(s);
    }

    /**
     * Runs the looper, then starts every service and activity that was asked for, as the system
     * would, until none is pending. Returns the activity left in front.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current) {
        Application app = RuntimeEnvironment.getApplication();
        idle(600);
        boolean more = true;
        while (more) {
            more = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>)
                            Class.forName(next.getComponent().getClassName());
                    service(cls).onStartCommand(next, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                more = true;
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                // Intents with no component are dropped, where a phone would resolve them to
                // another app or a system screen; current stays in front.
                if (next.getComponent() == null) continue; // outside the app: browser, settings
                current = start(next);
            }
            if (more) idle(600);
        }
        return current;
    }

    /** Starts an activity as the system does: one that finishes in onCreate goes no further. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for ms of device time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, in real time too, until the condition holds (network answers). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views a person sees on the screen, top to bottom. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The start command: a first start as a user makes it. */
    @Test
    public void start() {
        grantStartPermissions();
        System.out.println("Showing: " + screen(launch()));
    }
}
