package com.cymezo.idphotolite.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

class PrefixEditText(context: Context, attrs: AttributeSet) : androidx.appcompat.widget.AppCompatEditText(context, attrs) {
    private val prefixRect = Rect()
    private var prefix = ""


    /**getCompoundPaddingLeft is the left padding of the text, plus any drawables on the left , plus the gap between a drawable and the text,
     * here widened by the width of the prefix
     * */
    override fun getCompoundPaddingLeft(): Int {
        // prefixRect is sized in onMeasure, so the extra padding applies only after a measure
        // pass.
        return super.getCompoundPaddingLeft() + prefixRect.width()
    }

    /**
     * Draws the prefix on the text baseline, where the text would start without the prefix
     * */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn at the unwidened padding, so the prefix sits in the space that
        // getCompoundPaddingLeft adds.
        canvas.drawText(
            prefix, super.getCompoundPaddingLeft()
                .toFloat(), baseline.toFloat(), paint
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Get the prefix text boundaries.
        paint.getTextBounds(prefix, 0, prefix.length, prefixRect)
        // An empty prefix gets no gap, which leaves the padding unchanged.
        if (prefix.isNotEmpty()) {
            // Add any padding between the prefix and the input text.
            prefixRect.right += paint.measureText(" ").toInt()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setPrefix(s: String) {
        // Takes effect at the next measure and draw.
        prefix = s
    }
}
