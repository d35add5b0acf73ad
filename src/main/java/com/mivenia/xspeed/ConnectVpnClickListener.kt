/*
 * Singleton dialog click listener whose onClick ignores both the dialog and the pressed button
 * index.
 */
package com.mivenia.xspeed

import android.content.DialogInterface

/**
 *
 * @Description 连接Vpn弹框事件
 */
internal object ConnectVpnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }

}
