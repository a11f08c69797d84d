// Stand-in for com.devs.readmoreoption.ReadMoreOption (not served by any registry): shortens a
// long text in a TextView to a number of lines or characters and ends it with a clickable "more"
// label that shows the whole text, which then ends with a clickable "less" label that shortens it
// again. Built through ReadMoreOption.Builder.
package com.devs.readmoreoption

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class ReadMoreOption private constructor(builder: Builder) {
    private val textLength = builder.textLength
    private val textLengthType = builder.textLengthType
    private val moreLabel = builder.moreLabel
    private val lessLabel = builder.lessLabel
    private val moreLabelColor = builder.moreLabelColor
    private val lessLabelColor = builder.lessLabelColor
    private val labelUnderLine = builder.labelUnderLine
    private val expandAnimation = builder.expandAnimation

    /**
     * Shows [text] in [textView], shortened when it is longer than the set length. Line counts are
     * only known once the view is laid out, so in line mode the text is shortened after layout.
     */
    fun addReadMoreTo(textView: TextView, text: CharSequence) {
        textView.text = text
        if (textLengthType == TYPE_CHARACTER) {
            if (text.length > textLength) {
                showCollapsed(textView, text, textLength.coerceAtLeast(0))
            }
            return
        }
        whenLaidOut(textView) {
            // A recycled view may have been given other text in the meantime.
            if (textView.text.toString() == text.toString()) {
                trimToLines(textView, text)
            }
        }
    }

    private fun whenLaidOut(view: TextView, action: () -> Unit) {
        if (view.layout != null && view.width > 0) {
            view.post { action() }
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                // Changing the text inside a layout pass would be ignored, so wait for the next turn.
                v.post { action() }
            }
        })
    }

    private fun trimToLines(textView: TextView, text: CharSequence) {
        val layout = textView.layout ?: return
        val lines = textLength.coerceAtLeast(1)
        if (layout.lineCount <= lines) {
            return
        }
        val lineEnd = layout.getLineEnd(lines - 1)
        // Room is made on the last shown line for the ellipsis and the label.
        val cut = (lineEnd - (ELLIPSIS.length + moreLabel.length)).coerceAtLeast(layout.getLineStart(lines - 1))
        showCollapsed(textView, text, cut)
    }

    private fun showCollapsed(textView: TextView, text: CharSequence, cut: Int) {
        var end = cut.coerceAtMost(text.length)
        while (end > 0 && text[end - 1].isWhitespace()) {
            end--
        }
        val shown = SpannableStringBuilder(text.subSequence(0, end)).append(ELLIPSIS)
        appendLabel(shown, moreLabel, moreLabelColor) {
            animateNextChange(textView)
            showExpanded(textView, text, cut)
        }
        setLinkText(textView, shown)
    }

    private fun showExpanded(textView: TextView, text: CharSequence, cut: Int) {
        val shown = SpannableStringBuilder(text).append(" ")
        appendLabel(shown, lessLabel, lessLabelColor) {
            animateNextChange(textView)
            showCollapsed(textView, text, cut)
        }
        setLinkText(textView, shown)
    }

    private fun appendLabel(text: SpannableStringBuilder, label: String, color: Int, action: () -> Unit) {
        val start = text.length
        text.append(label)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                action()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = labelUnderLine
            }
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun setLinkText(textView: TextView, text: CharSequence) {
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
        textView.text = text
    }

    /** With expandAnimation on, the parent animates the text view's change of height. */
    private fun animateNextChange(textView: TextView) {
        val parent = textView.parent as? ViewGroup ?: return
        if (!expandAnimation || parent.layoutTransition != null) {
            return
        }
        val transition = LayoutTransition()
        transition.disableTransitionType(LayoutTransition.APPEARING)
        transition.disableTransitionType(LayoutTransition.DISAPPEARING)
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING)
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
        transition.enableTransitionType(LayoutTransition.CHANGING)
        parent.layoutTransition = transition
    }

    class Builder(context: Context) {
        internal var textLength = 100
        internal var textLengthType = TYPE_CHARACTER
        internal var moreLabel = "read more"
        internal var lessLabel = "read less"
        internal var moreLabelColor = Color.BLUE
        internal var lessLabelColor = Color.BLUE
        internal var labelUnderLine = false
        internal var expandAnimation = false

        /** [length] counts lines for [TYPE_LINE] and characters for [TYPE_CHARACTER]. */
        fun textLength(length: Int, textLengthType: Int): Builder {
            this.textLength = length
            this.textLengthType = textLengthType
            return this
        }

        fun moreLabel(moreLabel: String): Builder {
            this.moreLabel = moreLabel
            return this
        }

        fun lessLabel(lessLabel: String): Builder {
            this.lessLabel = lessLabel
            return this
        }

        fun moreLabelColor(moreLabelColor: Int): Builder {
            this.moreLabelColor = moreLabelColor
            return this
        }

        fun lessLabelColor(lessLabelColor: Int): Builder {
            this.lessLabelColor = lessLabelColor
            return this
        }

        fun labelUnderLine(labelUnderLine: Boolean): Builder {
            this.labelUnderLine = labelUnderLine
            return this
        }

        fun expandAnimation(expandAnimation: Boolean): Builder {
            this.expandAnimation = expandAnimation
            return this
        }

        fun build(): ReadMoreOption {
            return ReadMoreOption(this)
        }
    }

    companion object {
        const val TYPE_LINE = 1
        const val TYPE_CHARACTER = 2
        private const val ELLIPSIS = "... "
    }
}
