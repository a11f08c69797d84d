// Stand-in for com.github.chrisbanes.photoview.PhotoView (not served by any registry): an image
// view that shows the image as its scale type fits it, zooms it by pinching between that size and
// MAX_ZOOM times it, and pans it with one finger while zoomed, keeping it on screen.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class PhotoView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var zoom = 1f
    private var fitted = ScaleType.FIT_CENTER
    private val zoomMatrix = Matrix()

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (drawable == null) return false
            if (scaleType != ScaleType.MATRIX) {
                fitted = scaleType
                zoomMatrix.set(imageMatrix)
                scaleType = ScaleType.MATRIX
            }
            val next = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            zoomMatrix.postScale(next / zoom, next / zoom, detector.focusX, detector.focusY)
            zoom = next
            if (zoom == 1f) scaleType = fitted else show()
            return true
        }
    })

    private val drag = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            show()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        if (zoom > 1f) drag.onTouchEvent(event)
        // While the image is zoomed or pinched, the pager around it doesn't take the drag.
        parent?.requestDisallowInterceptTouchEvent(zoom > 1f || event.pointerCount > 1)
        return true
    }

    /** Keeps the zoomed image on screen, centred along a side that it doesn't fill, and shows it. */
    private fun show() {
        val image = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        zoomMatrix.mapRect(image)
        zoomMatrix.postTranslate(shift(image.left, image.right, width), shift(image.top, image.bottom, height))
        imageMatrix = zoomMatrix
    }

    private fun shift(start: Float, end: Float, size: Int): Float = when {
        end - start <= size -> (size - start - end) / 2
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    companion object {
        private const val MAX_ZOOM = 4f
    }
}
