// Stand-in for com.viewpagerindicator.CirclePageIndicator (served only as an apklib built on the
// pre-AndroidX ViewPager, which the app cannot hand it): draws one dot per page of an androidx
// ViewPager and fills the dot of the current page. It listens to the pager itself and passes the
// page events on to the listener set with setOnPageChangeListener.
package com.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CirclePageIndicator : View, ViewPager.OnPageChangeListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private var currentPage = 0
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBDBDBD.toInt() }
    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF424242.toInt() }

    /** Dot radius in pixels. */
    var radius: Float = 3 * resources.displayMetrics.density
        // Renamed on the JVM so that setRadius below, which callers also use, can exist.
        @JvmName("changeRadius")
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    /** Follows [viewPager]'s pages from now on; its adapter gives the page count. */
    fun setViewPager(viewPager: ViewPager?) {
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager?.addOnPageChangeListener(this)
        currentPage = viewPager?.currentItem ?: 0
        requestLayout()
        invalidate()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        this.listener = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }

    private fun pageCount(): Int {
        return viewPager?.adapter?.count ?: 0
    }

    // Dot centres are three radii apart, leaving a radius of space between dots.
    private fun dotsWidth(count: Int): Float {
        return if (count == 0) 0f else (3 * count - 1) * radius
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = paddingLeft + paddingRight + Math.ceil(dotsWidth(pageCount()).toDouble()).toInt()
        val height = paddingTop + paddingBottom + Math.ceil(2.0 * radius).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount()
        if (count == 0) {
            return
        }
        val innerWidth = width - paddingLeft - paddingRight
        val innerHeight = height - paddingTop - paddingBottom
        val startX = paddingLeft + (innerWidth - dotsWidth(count)) / 2 + radius
        val centerY = paddingTop + innerHeight / 2f
        for (page in 0 until count) {
            val paint = if (page == currentPage) currentPaint else pagePaint
            canvas.drawCircle(startX + page * 3 * radius, centerY, radius, paint)
        }
    }
}
