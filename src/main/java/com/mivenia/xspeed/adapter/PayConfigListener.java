/*
 * Callback receiving the payment option tapped in PayConfigAdapter.
 */
package com.mivenia.xspeed.adapter;

import com.mivenia.xspeed.model.PayConfigVo;

public interface PayConfigListener {
        public void payConfigOnClick(PayConfigVo payConfigVo);
}
