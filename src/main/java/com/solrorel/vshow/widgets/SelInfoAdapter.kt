/*
 * Lists strings as tappable chips and keeps the tapped positions in selPosList, which drives both
 * how each row is drawn and what the callback receives. Every tap edits that list, rebinds all
 * rows and passes the same list object that selList returns to the callback.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ColorTintUtil

class SelInfoAdapter(private val context: Context,
                     private val mDatas: ArrayList<String>,
                     private val count: Int,
                     private val callback: ((ArrayList<Int>) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept in tap order, so index 0 is the oldest selection.
     */
    private var selPosList:ArrayList<Int> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sel_info, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ViewHolder
        holder.name.text = mDatas[position]

        if (selPosList.contains(position)) {
            holder.selBox.visibility = View.VISIBLE
            holder.name.background = context.getDrawable(R.drawable.bg_solid_222_radius_50)
            holder.name.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFFFF.toInt())
            holder.name.setTextColor(context.resources.getColor(R.color.colorAccent))
        } else {
            holder.selBox.visibility = View.GONE
            holder.name.background = context.getDrawable(R.drawable.bg_stroke_666_radius_100)
            holder.name.backgroundTintList = null
            holder.name.setTextColor(context.resources.getColor(R.color.primaryTextColor))
        }

        holder.name.setOnClickListener {
            // count selects the rule. With 0, rows toggle with no limit. A positive count drops
            // the oldest once full, e.g. count=2 with [1,3] and a tap on 5 gives [3,5]. A negative
            // count replaces the selection with the tapped row, or clears it when that row is
            // tapped again. With count=1 a tap on the selected row re-adds it rather than
            // clearing.
            if (count != 1 && selPosList.contains(position)) {
                selPosList.remove(position)
            } else if (count > 0 && selPosList.size >= count) {
                selPosList.removeAt(0)
                selPosList.add(position)
            } else if (count < 0) {
                selPosList.clear()
                selPosList.add(position)
            } else {
                selPosList.add(position)
            }
            // Rebinds every row because the selection can change on rows other than the tapped
            // one.
            notifyDataSetChanged()
            callback(selPosList)
        }
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }
    val selList get() = selPosList

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val selBox: ImageView = itemView.findViewById(R.id.itemSel)
    }
}
