/*
 * Shows a switch and a list of launchable apps, both set up from Config. While the switch is on,
 * the list is hidden and every app is routed; while it is off, the AppAdapter list picks the apps.
 * Switch changes go straight to Config, and the allow list is written with saveAllowApp every time
 * the screen pauses.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.mivenia.xspeed.adapter.AppAdapter
import com.mivenia.xspeed.model.AppInfo
import com.mivenia.xspeed.model.Config

/**
 * Smart route: picks the installed apps whose traffic goes through the tunnel. The "all apps"
 * switch routes every app; the allow list is saved when the screen is left.
 */
class SmartRouteActivity : AppCompatActivity() {
    private lateinit var config: Config

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_route)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        config = Config.get(this)

        val allApps = findViewById<CompoundButton>(R.id.all_apps)
        val appList = findViewById<ListView>(R.id.app_list)
        allApps.isChecked = config.isAllowAllApp
        appList.visibility = if (allApps.isChecked) View.GONE else View.VISIBLE
        allApps.setOnCheckedChangeListener { _, isChecked ->
            config.setAllowAllApp(isChecked)
            appList.visibility = if (isChecked) View.GONE else View.VISIBLE
        }
        appList.adapter = AppAdapter(this, launchableApps())
        // Set before the user changes anything, so the caller gets RESULT_OK however the screen is
        // left, even through the back arrow.
        setResult(RESULT_OK)
    }

    /**
     * Takes every app with a launcher activity except this one. An app with several launcher
     * activities appears once. The list is sorted by label in case-sensitive String order, so
     * "Zebra" comes before "apple".
     */
    private fun launchableApps(): MutableList<AppInfo> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .map { app -> AppInfo().also { it.app = app; it.label = app.loadLabel(packageManager) } }
            .sortedBy { it.label.toString() }
            .toMutableList()
    }

    override fun onPause() {
        super.onPause()
        config.saveAllowApp()
    }
}
