/*
 * Callback for reacting to a click on a LanguageVo entry.
 */
package com.mivenia.xspeed.adapter;

import com.mivenia.xspeed.model.LanguageVo;

public interface LanguageListener {
        public void onClick(LanguageVo lang);
}
