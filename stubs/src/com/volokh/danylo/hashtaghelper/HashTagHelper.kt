// Stand-in for com.volokh.danylo.hashtaghelper.HashTagHelper (not served by any registry): colours
// every #tag in a TextView (a '#' followed by letters, digits or the extra characters given to
// Creator.create) and makes it clickable, reporting the tag without its '#'. It watches the text,
// so text set after handle() is coloured too.
package com.volokh.danylo.hashtaghelper

import android.graphics.Color
import android.text.Editable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.util.WeakHashMap

class HashTagHelper private constructor(
    private val color: Int,
    private val listener: OnHashTagClickListener?,
    private val additionalChars: CharArray
) {
    interface OnHashTagClickListener {
        fun onHashTagClicked(hashTag: String?)
    }

    object Creator {
        fun create(color: Int, listener: OnHashTagClickListener?, vararg additionalHashTagChars: Char): HashTagHelper {
            return HashTagHelper(color, listener, additionalHashTagChars)
        }
    }

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // With a watcher attached the TextView keeps its text as an Editable, so the spans set
        // here land in the text it shows.
        override fun afterTextChanged(s: Editable) {
            colourTags(s)
        }
    }

    /** Colours the tags in [textView] now and whenever its text changes later. */
    fun handle(textView: TextView) {
        // A view handed to a new helper (e.g. a recycled row) stops following the old one.
        attached.put(textView, this)?.let { textView.removeTextChangedListener(it.watcher) }
        textView.addTextChangedListener(watcher)
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
        // Setting the text again goes through the watcher, which colours it.
        textView.text = textView.text
    }

    private fun colourTags(text: Editable) {
        for (span in text.getSpans(0, text.length, TagSpan::class.java)) {
            text.removeSpan(span)
        }
        var index = 0
        while (index < text.length) {
            if (text[index] != '#') {
                index++
                continue
            }
            var end = index + 1
            while (end < text.length && isTagChar(text[end])) {
                end++
            }
            if (end > index + 1) {
                text.setSpan(TagSpan(text.subSequence(index + 1, end).toString()), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            index = end
        }
    }

    private fun isTagChar(c: Char): Boolean {
        return c.isLetterOrDigit() || c in additionalChars
    }

    private inner class TagSpan(private val tag: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            listener?.onHashTagClicked(tag)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    companion object {
        private val attached = WeakHashMap<TextView, HashTagHelper>()
    }
}
