/*
 * Stand-in for TouchImageView (com.github.MikeOrtiz:TouchImageView, not served): a plain
 * ImageView; the app calls nothing beyond ImageView's own members.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    /**
     * Unlike the library, there is no zoom and no AttributeSet constructor for XML inflation.
     */
    public TouchImageView(Context context) {
        super(context);
    }
}
