/*
 * Generic RecyclerView adapter: subclasses give the row layout and fill each row in bindHolder,
 * while the base class inflates the rows and counts the list.
 */
package com.cymezo.idpicture.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list, one row per item, each row inflated from [layoutResId].
 */
abstract class BaseAdapter<T>(val context: Context, val data: List<T>) :
    RecyclerView.Adapter<BaseAdapter.Holder>() {

    abstract val layoutResId: Int

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): Holder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies its layout params.
        val itemView = LayoutInflater.from(context).inflate(layoutResId, viewGroup, false)
        return Holder(itemView)
    }

    override fun onBindViewHolder(viewHolder: Holder, position: Int) {
        bindHolder(viewHolder, position)
    }

    override fun getItemCount(): Int = data.size

    abstract fun bindHolder(viewHolder: Holder, position: Int)

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
