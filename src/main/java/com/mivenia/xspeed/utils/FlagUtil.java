/*
 * Turns a key into a drawable by looking up its resource name at run time, using a context that
 * init stores once.
 */
package com.mivenia.xspeed.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Icons for country codes (us, jp, ...) and pay keys (wx, zfb, ...): each key names a drawable of
 * the same name, in lower case.
 */
public class FlagUtil {
    private static Context context;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The application context is kept, so the static field holds no activity. The given
        // context is the fallback if that is null.
        context = app != null ? app : ctx;
    }

    /**
     * Null for a null key, an unknown key, or before init().
     */
    public static Drawable get(String key) {
        if (context == null || key == null || key.length() == 0)
            return null;
        // Lower-casing with Locale.US turns "I" into "i" even under a Turkish locale, so "JP"
        // finds jp. getIdentifier returns 0 for a name with no drawable.
        int id = context.getResources().getIdentifier(key.toLowerCase(Locale.US), "drawable",
                context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }
}
