package com.mivenia.xspeed

import android.view.View

import com.mivenia.xspeed.model.VersionVo

import kotlin.jvm.internal.Ref

/**
 *
 * @Description 检查版本更新
 */
internal class VersionUpdateTask(
    private val callback: InitLocationsCallback,
    private val version: Ref.ObjectRef<*>,
    private val isView: Ref.BooleanRef
) : Runnable {
    /**
     * version.element must hold a VersionVo, or the cast throws. badge must be non-null, and its
     * visibility follows isView.
     */
    override fun run() {
        callback.activity.versionUpdate(version.element as VersionVo)
        callback.activity.setNotice()
        if (isView.element) {
            callback.activity.badge!!.visibility = View.VISIBLE
        } else {
            callback.activity.badge!!.visibility = View.GONE
        }
    }

}
