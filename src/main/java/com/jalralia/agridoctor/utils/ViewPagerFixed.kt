/*
 * Subclass of ViewPager whose two constructors simply pass through to it. Only touch interception
 * changes: the ViewPager logic runs as usual.
 */
package com.jalralia.agridoctor.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * custom view pager that ignores IllegalArgumentException while intercepting touch events
 */
class ViewPagerFixed : ViewPager {
    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: IllegalArgumentException) {
            // Returning false means the pager does not take the event, so it goes on to the child
            // views.
            false
        }
    }
}
