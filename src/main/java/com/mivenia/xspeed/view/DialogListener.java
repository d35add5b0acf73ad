/*
 * Callback through which a dialog hands the tapped item back to its caller.
 */
package com.mivenia.xspeed.view;

public interface DialogListener {
//    对点击事件监听，获取需要的数据
    public void onClick(Object o);
}
