/*
 * Builds one horizontal pay-type row in code: a square icon, a name that takes the width left
 * over, and a radio mark at the end. setContent fills the icon and name. select and deselect keep
 * the row's own selected state and the mark's checked state in step, so the caller switches rows
 * and the mark only follows them.
 */
package com.cymezo.idphotolite.ui.pay

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

/**
 * One row of the pay screen: the pay type's icon and name, and a radio mark when it is chosen.
 */
class PayTypeView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val icon = ImageView(context)
    private val text = TextView(context)
    private val mark = RadioButton(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 32 dp in pixels, e.g. 96 at density 3. The name's left padding is half of it.
        val iconSize = (32 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(iconSize, iconSize))
        text.setPadding(iconSize / 2, 0, 0, 0)
        // Width 0 with weight 1 lets the name fill what the icon and mark leave, which pushes the
        // mark to the right edge.
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The row takes the clicks, the mark only shows the state.
        mark.isClickable = false
        mark.isFocusable = false
        addView(mark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setContent(iconRes: Int, name: String) {
        icon.setImageResource(iconRes)
        text.text = name
    }

    fun select() {
        // A ViewGroup passes its selected state on to its children, so selector drawables on the
        // icon or text can follow the row.
        isSelected = true
        mark.isChecked = true
    }

    fun deselect() {
        isSelected = false
        mark.isChecked = false
    }
}
