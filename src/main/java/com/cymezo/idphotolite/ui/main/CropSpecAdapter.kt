/*
 * Shows photo specs as RecyclerView rows, or a single head row that shows a loading or error state
 * while the spec list is empty. The index field holds the selected position and preIndex holds the
 * one before it. A tap updates both, rebinds the old and new rows, and then reports the position
 * to the listener. setData only swaps the list, so the caller must trigger a refresh afterwards,
 * and the caller must also rebind the head row after changing isLoadingSpec or errorInLoad.
 */
package com.cymezo.idphotolite.ui.main

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.ui.main.CropSpecViewType.HEAD_TYPE
import com.cymezo.idphotolite.ui.main.CropSpecViewType.NORMAL_TYPE
import com.cymezo.idphotolite.ui.view.LoadMoreView
import com.cymezo.idphotolite.util.getColorCompat

class CropSpecAdapter constructor(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * -1 means no row is selected, and only this adapter can change the value.
     */
    var index = -1
        private set
    /**
     * Holds the selection before the latest change, so that setPrePosition can restore it.
     */
    private var preIndex = -1
    private val inflater = LayoutInflater.from(context)
    private var listener: OnSpecClickListener? = null
    private var photoSpecs = mutableListOf<PhotoSpec>()
    /**
     * Read by LoadingHolder.changeState only when the head row is bound.
     */
    var isLoadingSpec = false
    var errorInLoad = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            HEAD_TYPE -> {
                val view = inflater.inflate(R.layout.crop_list_head, parent, false)
                LoadingHolder(view)
            }
            NORMAL_TYPE -> {
                val view = inflater.inflate(R.layout.spec_hor_item, parent, false)
                NormalViewHolder(view)
            }
            else -> {
                // Only the two CropSpecViewType values are ever returned by getItemViewType.
                throw RuntimeException("wrong type")
            }
        }


    /**
     * An empty list still gives one row for the head, so 0 specs give 1 row and 5 specs give 5
     * rows.
     */
    override fun getItemCount(): Int = if (photoSpecs.isEmpty()) 1 else photoSpecs.size

    override fun getItemViewType(position: Int): Int {
        // The type depends only on whether the list is empty, so all rows share one type at any
        // time.
        return if (photoSpecs.isEmpty()) HEAD_TYPE else NORMAL_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            HEAD_TYPE -> (holder as LoadingHolder).changeState()
            NORMAL_TYPE -> initNormalView(position, holder as NormalViewHolder)
        }
    }

    /**
     * Saves the current selection into preIndex before clearing it, then redraws the row that lost
     * its highlight.
     */
    fun selectNothing() {
        preIndex = index
        index = -1
        notifyItemChanged(preIndex)
    }

    /**
     * Redraws the current row, then restores preIndex and redraws that row, so with index 3 and
     * preIndex 1, rows 3 and 1 rebind and index becomes 1.
     */
    fun setPrePosition() {
        if (index != -1) notifyItemChanged(index)
        index = preIndex
        notifyItemChanged(index)
    }

    fun getPrePosition(): Int {
        return preIndex
    }



    fun setData(photoSpecs: List<PhotoSpec>) {
        // Keeps its own mutable copy and does not notify the RecyclerView.
        this.photoSpecs = photoSpecs.toMutableList()
    }

    /**
     * Returns the adapter so calls can be chained.
     */
    fun setListener(listener: OnSpecClickListener): CropSpecAdapter {
        this.listener = listener
        return this
    }




    private fun initNormalView(position: Int, holder: NormalViewHolder) {
        val photoSpec = photoSpecs[position]
        val contentView = holder.getView()
        contentView.findViewById<TextView>(R.id.text).text = photoSpec.name
        // A zero width or height replaces the size label with fixed text.
        contentView.findViewById<TextView>(R.id.sizeText).text =
            if (photoSpec.width != 0 && photoSpec.height != 0) {
                photoSpec.sizeText
            } else "自由改尺寸"
        if (photoSpec.width != 0 && photoSpec.height != 0) {
            contentView.findViewById<TextView>(R.id.sizeText).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.text).maxLines = 1
            contentView.findViewById<TextView>(R.id.text).textSize = 14f
        } else {
            contentView.findViewById<TextView>(R.id.sizeText).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.text).maxLines = 1
            contentView.findViewById<TextView>(R.id.text).textSize = 12f
        }
       // Recycled holders keep old styling, so both branches set the background and both text
       // colors.
       if (index == position) {
            contentView.findViewById<LinearLayout>(R.id.content).setBackgroundResource(R.drawable.corner_gray_blue_line)
            contentView.findViewById<TextView>(R.id.text).setTextColor(context.getColorCompat(R.color.Primary))
            contentView.findViewById<TextView>(R.id.sizeText).setTextColor(
                context.getColorCompat(
                    R.color.Primary
                )
            )
        } else {
            contentView.findViewById<LinearLayout>(R.id.content).setBackgroundResource(R.drawable.corner_e5e5e5_line)
            contentView.findViewById<TextView>(R.id.text).setTextColor(context.getColorCompat(R.color.Text_1))
            contentView.findViewById<TextView>(R.id.sizeText)
                .setTextColor(Color.parseColor("#99303133"))
        }
        // The listener captures the position at bind time. For example, with index 2, a tap on row
        // 5 stores 2 in preIndex, rebinds rows 2 and 5, and passes 5 to onSpecClick.
        contentView.findViewById<RelativeLayout>(R.id.item).setOnClickListener {
            preIndex = index
            if (index != -1) notifyItemChanged(preIndex)
            index = position
            notifyItemChanged(index)
            listener?.onSpecClick(position)
        }
    }


    /**
     * Position 0 is the custom entry; onRetry comes from the error row.
     */
    interface OnSpecClickListener {
        fun onSpecClick(position: Int)
        fun onRetry()
    }

    inner class NormalViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun getView(): View {
            return view
        }
    }

    /**
     * 加载转圈圈界面的Holder
     */
    inner class LoadingHolder(private val convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        /**
         * While loading, the row is shown and the spinner runs. Otherwise the row is shown with a
         * retry hook only if errorInLoad is true, and hidden if not.
         */
        fun changeState() {
            Log.i("123", isLoadingSpec.toString() + ":" + errorInLoad)
            if (isLoadingSpec) {
                convertView.findViewById<RelativeLayout>(R.id.root).visibility = View.VISIBLE
                convertView.findViewById<LoadMoreView>(R.id.specLoadView).startLoading()
            } else {
                convertView.findViewById<RelativeLayout>(R.id.root).visibility =
                    if (errorInLoad) View.VISIBLE else View.GONE
                if (errorInLoad) {
                    convertView.findViewById<LoadMoreView>(R.id.specLoadView).showError()
                    // The listener is read when retry is tapped, so a listener set later is still
                    // used.
                    convertView.findViewById<LoadMoreView>(R.id.specLoadView).setRetryListener { listener?.onRetry() }
                }
            }
        }
    }
}
