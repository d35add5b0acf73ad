/*
 * Shows the app's About screen: onCreate inflates the layout, sets the toolbar, and fills the
 * version TextView with the installed versionName. The toolbar's back image finishes the activity
 * through onClick.
 */
package com.mivenia.xspeed

import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class AboutActivity : AppCompatActivity(), OnClickListener {
    /**
     * 版本
     */
    private var versionText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setToolbar()
        initView()
    }

    /**
     * 设置标题栏
     */
    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }

    /**
     * 初始化页面
     */
    private fun initView() {
        versionText = findViewById(R.id.version)
        setVersionText()
    }

    /**
     * 设置版本号
     */
    private fun setVersionText() {
        // Flags 0 ask for no extra package details, since only versionName is read. A null
        // versionName leaves the TextView empty.
        val packInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = packInfo.versionName
        versionText!!.text = version
    }

    /**
     * Only the back id is handled, so clicks from any other view do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
        }
    }
}
