/*
 * Callback receiving the tapped location, after LocationAdapter has made it the selection.
 */
package com.mivenia.xspeed.adapter;

import com.mivenia.xspeed.model.LocationVo;

public interface LocationListener {
        public void onLocationChanged(LocationVo location);
}
