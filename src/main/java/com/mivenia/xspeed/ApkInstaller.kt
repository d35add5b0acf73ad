/*
 * Downloads the file at url through HttpUtil and copies the response body into the activity's
 * external cache dir. On the main thread it then opens the file with an ACTION_VIEW intent typed
 * as a package archive. A network error, a non-2xx status or a failed write all end in showError.
 * Both UI steps go through runOnUiThread, so they work whichever thread the callback runs on.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.mivenia.xspeed.api.HttpUtil
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Downloads the upgrade APK into the external cache dir and hands it to the package installer
 * through the app's FileProvider. Failures are shown as a toast.
 */
class ApkInstaller(private val activity: MainActivity, private val url: String) {

    fun startDownload() {
        HttpUtil()[url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showError(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-2xx status becomes an IOException, so it reaches the same toast as a
                    // network failure.
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                    // The name is the text after the last slash, so a/b/app.apk is saved as
                    // app.apk, and a later download with the same name overwrites it.
                    val file = File(activity.externalCacheDir, url.substringAfterLast('/'))
                    response.body()!!.byteStream().use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    activity.runOnUiThread { install(file) }
                } catch (e: IOException) {
                    showError(e.message)
                }
            }
        }]
    }

    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun showError(msg: String?) {
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }
}
