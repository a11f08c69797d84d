// Stand-in for com.chaos.view.PinView (not served by any registry): an OTP entry field. The app
// only reads, clears and focuses it, so a single-line numeric EditText does the job; the boxed
// per-digit drawing of the library is left out.
package com.chaos.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class PinView : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // A number class input type is also single line.
        inputType = InputType.TYPE_CLASS_NUMBER
    }
}
