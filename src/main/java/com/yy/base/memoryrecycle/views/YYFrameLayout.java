/*
 * A FrameLayout that can be built only by inflation, since its one constructor takes an attribute
 * set.
 */
package com.yy.base.memoryrecycle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YYFrameLayout extends FrameLayout {

    public YYFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
