/*
 * Scroll listener for the notice marquee; its finish and reset callbacks do nothing, and it only
 * fills the listener slot the view takes.
 */
package com.mivenia.xspeed

import com.mivenia.xspeed.view.HorizonScrollTextView

class NoticeScrollListener : HorizonScrollTextView.onTextScrollListener {
    override fun onFinish() {}
    override fun onReset(left: Float) {}
}
