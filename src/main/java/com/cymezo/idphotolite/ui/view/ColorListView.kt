/*
 * Builds one round swatch per backdrop, painted as a top-to-bottom gradient from its start colour
 * to its end colour, and keeps track of which swatch is ringed. setBackdrops must come first: it
 * rebuilds the children and clears the selection. Each swatch's tap rings it through select before
 * it calls onSelect with its index. select reads back each child's background as a
 * GradientDrawable, so only views made here may be children.
 */
package com.cymezo.idphotolite.ui.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.cymezo.idphotolite.bean.photo.Backdrop

/**
 * A row of round backdrop swatches (solid or gradient). A tap selects the swatch and reports its
 * index.
 */
class ColorListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * Index of the ringed swatch; -1 means none.
     */
    private var selected = -1

    init {
        orientation = HORIZONTAL
    }

    fun setBackdrops(backdrops: List<Backdrop>, onSelect: (Int) -> Unit) {
        removeAllViews()
        selected = -1
        val size = (40 * density).toInt()
        backdrops.forEachIndexed { i, backdrop ->
            val swatch = View(context)
            swatch.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(backdrop.startColor!! or OPAQUE, backdrop.endColor!! or OPAQUE)
            ).apply { shape = GradientDrawable.OVAL }
            swatch.setOnClickListener {
                select(i)
                onSelect(i)
            }
            addView(swatch, LayoutParams(size, size).apply {
                val margin = (8 * density).toInt()
                setMargins(margin, margin, margin, margin)
            })
        }
    }

    /**
     * Marks swatch i with a ring; -1 marks none.
     */
    fun select(i: Int) {
        selected = i
        for (j in 0 until childCount) {
            // A 3 dp ring goes on the chosen swatch and width 0 on every other one, so choosing a
            // new swatch clears the old ring. An index out of range rings nothing.
            val ring = if (j == selected) (3 * density).toInt() else 0
            (getChildAt(j).background as GradientDrawable).setStroke(ring, RING_COLOR)
        }
    }

    companion object {
        private const val OPAQUE = 0xff000000.toInt()
        private const val RING_COLOR = 0xff4b00a4.toInt()
    }
}
