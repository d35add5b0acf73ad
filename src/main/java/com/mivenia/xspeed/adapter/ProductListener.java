/*
 * Callback for reacting to a click on a ProductVo entry.
 */
package com.mivenia.xspeed.adapter;

import com.mivenia.xspeed.model.ProductVo;

public interface ProductListener {
        public void onClick(ProductVo productVo);
}
