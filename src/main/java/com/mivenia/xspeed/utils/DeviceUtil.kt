/*
 * Builds a device name from the Build fields and reads the device id from Config.
 */
package com.mivenia.xspeed.utils

import android.content.Context
import android.os.Build
import com.mivenia.xspeed.model.Config

/**
 * Names and identifies this device in every API request.
 */
object DeviceUtil {
    /**
     * Manufacturer and model, e.g. "Xiaomi MI 8"; the manufacturer is not repeated when the model
     * already starts with it.
     */
    @JvmStatic
    val deviceName: String?
        get() {
            val manufacturer = Build.MANUFACTURER ?: ""
            val model = Build.MODEL ?: ""
            // The comparison ignores case. Manufacturer "Acme" with model "ACME X1" gives "ACME
            // X1", and with model "X1" it gives "Acme X1". An empty manufacturer matches every
            // model, which leaves the model alone.
            return if (model.startsWith(manufacturer, true)) model else "$manufacturer $model"
        }

    /**
     * The id Config works out once and keeps.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String? {
        return Config.get(context).randomDeviceId
    }
}
