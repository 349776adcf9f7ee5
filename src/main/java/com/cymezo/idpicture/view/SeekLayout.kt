/*
 * Wraps a 0..100 seek bar with a title and maps its position linearly onto a range the caller sets
 * through initStatus, which should run first since the range otherwise stays 0..100. Each position
 * change is converted and remembered, and onProgress receives only the last value, once, when a
 * touch ends.
 */
package com.cymezo.idpicture.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.util.IntAction
import kotlinx.android.synthetic.main.seek_layout.view.*

class SeekLayout @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private var begin = 0
    private var end = 100
    var onProgress: IntAction? = null

    init {
        View.inflate(context, R.layout.seek_layout, this)
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var lastProgress = 0

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Also runs when progress is set in code and the value changes, as in initStatus,
                // so lastProgress follows that too.
                lastProgress = toRealProgress(progress,begin,end)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onProgress?.invoke(lastProgress)
            }
        })
    }

    private fun toSignedString(value: Int): String {
        val prefix = if (value >= 0) "+" else ""
        return "$prefix$value"
    }

    // Maps a value in min..max to the seek bar's 0..100 range.
    private fun toSeekProgress(currentReal: Int, min: Int, max: Int): Int {
        // Integer division truncates; e.g. 25 in -50..50 gives 100*75/100 = 75. Needs max
        // different from min.
        return 100 * (currentReal - min) / (max - min)
    }

    // Maps the seek bar's 0..100 position back to min..max.
    private fun toRealProgress(currentSeek: Int, min: Int, max: Int): Int {
        // E.g. position 30 in -50..50 gives -50 + 100*30/100 = -20.
        return min + (max - min) * currentSeek / 100
    }

    fun initStatus(titleString: String, startAt: Int, begin: Int, end: Int, action: IntAction) {
        this.begin = begin
        this.end = end
        title.text = titleString
        seekbar.progress = toSeekProgress(startAt, begin, end)
        onProgress = action
    }
}
