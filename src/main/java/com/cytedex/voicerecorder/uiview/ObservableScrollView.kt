/*
 * A HorizontalScrollView that passes scroll changes straight to the base class; the listener
 * interface declares no methods and the setter keeps no reference.
 */
package com.cytedex.voicerecorder.uiview

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

class ObservableScrollView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs) {
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
    }

    interface ScrollViewListener {
    }


    fun setScrollViewListener(scrollViewListener: ScrollViewListener) {
    }


}
