/*
 * Exercises CropSpecAdapter without a RecyclerView. Each click builds a holder in a throwaway
 * parent, binds it to a position and clicks a child view, so the adapter's own click handling
 * runs. A recording listener collects positions from onSpecClick and -1 from onRetry. Tests
 * compare these calls with the adapter's index and its pre-position.
 */
package com.cymezo.idphotolite.ui.main

import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The spec row's selection: a click selects, selectNothing keeps it for setPrePosition. */
@RunWith(RobolectricTestRunner::class)
class CropSpecAdapterTest {

    /**
     * Three specs that differ only in id and name, so positions are all that tell the rows apart.
     */
    private fun spec(id: Int) = PhotoSpec(id, emptyList(), 35, 25, 413, 295, null, null, "s$id", null,
        emptyList(), null, null, 300, null, 1, true, false, 990, 0, 0, null)

    private val clicks = mutableListOf<Int>()
    private val adapter = CropSpecAdapter(RuntimeEnvironment.getApplication()).setListener(
        object : CropSpecAdapter.OnSpecClickListener {
            override fun onSpecClick(position: Int) { clicks.add(position) }
            override fun onRetry() { clicks.add(-1) }
        }).apply { setData(listOf(spec(0), spec(1), spec(2))) }

    private fun click(position: Int, id: Int = R.id.item) {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // The view type comes from the position, so when errorInLoad is set, row 0 is inflated as
        // the error row.
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        holder.itemView.findViewById<android.view.View>(id).performClick()
    }

    @Test
    fun selectNothingThenSetPrePositionRestores() {
        // -1 means no row is selected.
        assertEquals(-1, adapter.index)
        click(2)
        assertEquals(listOf(2), clicks)
        assertEquals(2, adapter.index)
        adapter.selectNothing()
        assertEquals(-1, adapter.index)
        assertEquals(2, adapter.getPrePosition())
        adapter.setPrePosition()
        assertEquals(2, adapter.index)
        // a click remembers the row it replaces: the custom entry gives way to the earlier choice
        click(0)
        assertEquals(0, adapter.index)
        adapter.setPrePosition()
        assertEquals(2, adapter.index)
        assertEquals(listOf(2, 0), clicks)
    }

    @Test
    fun errorRowRetries() {
        adapter.setData(emptyList())
        adapter.errorInLoad = true
        // With no data and errorInLoad set, the error row's specLoadView calls onRetry, which is
        // recorded as -1.
        click(0, R.id.specLoadView)
        assertEquals(listOf(-1), clicks)
    }
}
