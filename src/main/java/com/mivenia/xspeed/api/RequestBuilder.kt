/*
 * Collects the form fields for one API call. When the body is requested, it adds platform, alias,
 * channel, device, language and app version fields and builds the FormBody. HttpUtil.post reads
 * path and formBody from it.
 */
package com.mivenia.xspeed.api

import android.content.Context
import com.mivenia.xspeed.utils.DeviceUtil
import com.mivenia.xspeed.utils.SharedPreferencesUtils
import com.mivenia.xspeed.utils.SkyUtil
import com.mivenia.xspeed.utils.UsernameUtil
import java.util.Locale
import okhttp3.FormBody

class RequestBuilder(private val context: Context, private val apiPath: String) {

    private val formBodyBuilder = FormBody.Builder()

    /**
     * Values are stored through toString, and returning this lets calls chain, so add("code", 42)
     * sends code=42.
     */
    fun add(name: String, value: Any): RequestBuilder {
        this.formBodyBuilder.add(name, value.toString())
        return this
    }

    val path: String
        get() = apiPath

    /**
     * Each read appends the common fields again before building, so it should be read once per
     * request.
     */
    val formBody: FormBody
        get() {
            addCommonParams()
            return formBodyBuilder.build()
        }

    private fun addCommonParams() {
        formBodyBuilder.add("platform", "android")
        formBodyBuilder.add("alias", SkyUtil.getAlias(context))
        formBodyBuilder.add("channel", UsernameUtil.getChannel(context))
        formBodyBuilder.add("deviceName", DeviceUtil.deviceName)
        formBodyBuilder.add("deviceId", DeviceUtil.getDeviceId(context))
        val language = Locale.getDefault()
        // A saved "application_language" preference wins over the language code of the system
        // locale.
        formBodyBuilder.add("language", SharedPreferencesUtils.getString("application_language", language.language))
        formBodyBuilder.add("version", context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString())
    }

    override fun toString(): String {
        val sb = StringBuilder()
        val builtBody = formBodyBuilder.build()
        for (i in 0 until builtBody.size()) {
            // Names and values appear URL-encoded, as they will be sent.
            sb.append(builtBody.encodedName(i)).append("=").append(builtBody.encodedValue(i)).append(",")
        }
        sb.delete(sb.length - 1, sb.length)
        return apiPath + " " + sb.toString()
    }
}
