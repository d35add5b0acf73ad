package com.mivenia.xspeed

import android.view.View

import com.mivenia.xspeed.model.VersionVo

/**
 *
 * @Description 检查版本更新
 */
internal class VersionUpdateTask(
    private val callback: InitLocationsCallback,
    private val version: VersionVo?,
    private val isView: Boolean
) : Runnable {
    /**
     * A null version offers no update. badge must be non-null, and its visibility follows isView.
     */
    override fun run() {
        callback.activity.versionUpdate(version)
        callback.activity.setNotice()
        if (isView) {
            callback.activity.badge!!.visibility = View.VISIBLE
        } else {
            callback.activity.badge!!.visibility = View.GONE
        }
    }

}
