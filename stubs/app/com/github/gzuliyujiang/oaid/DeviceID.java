/*
 * Stand-in for the OAID library's DeviceID (com.github.gzuliyujiang:oaid, not served). Ids come
 * from the platform alone: the device's ANDROID_ID, and a pseudo id derived from the build fields.
 * This host has no OAID provider, so the OAID is not supported and is empty.
 */
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceID {
    private DeviceID() {
    }

    /** There is no OAID provider to bind to, so registering fetches nothing. */
    public static void register(Application application) {
    }

    /** The device's ANDROID_ID, or "" when it has none. */
    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean supportedOAID(Context context) {
        // Always false in this stub, while the real library reports whether the device offers an
        // OAID service.
        return false;
    }

    public static String getOAID() {
        return "";
    }

    /** 32 hex digits derived from the build fields: the same for devices of one build. */
    public static String getPseudoID() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }
}
