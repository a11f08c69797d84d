// Stand-in for com.github.chrisbanes.photoview.PhotoView (not served by any registry): the app
// inflates it and loads an image into it. Pinch zoom is the library's own extra and is left out,
// so this is a plain image view that shows the whole image.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
