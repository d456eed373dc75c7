/*
 * Shows the chosen topics as removable chips in a RecyclerView and reports each removal to its
 * owner. The owner supplies the list through setData. Each row binds the topic name and shows a
 * remove icon. Tapping that icon deletes the entry from the held list, hands the shortened list to
 * callback and redraws every row.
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
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.util.ColorTintUtil

class SelTopicAdapter(private val context: Context, private val callback: (ArrayList<DynamicTopicList.DynamicTopic>) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setData replaces this reference without copying it, so the remove handler edits the caller's
     * list in place and passes that same list to callback.
     */
    private var data = arrayListOf<DynamicTopicList.DynamicTopic>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selected_tag, parent, false))

    override fun getItemCount(): Int = data.size

    fun setData(data: ArrayList<DynamicTopicList.DynamicTopic>) {this.data = data; notifyDataSetChanged()}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val topic = data[position].topicName
        with(holder as ViewHolder) {
            name.text = topic
            selBox.visibility = View.VISIBLE
            name.background = context.getDrawable(R.drawable.bg_solid_222_radius_50)
            // 0xFFFFFFFF is opaque white in ARGB; the literal is a Long, so toInt() is needed to
            // get the Int colour (-1).
            name.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFFFF.toInt())
            name.setTextColor(context.resources.getColor(R.color.colorAccent))
            // The handler removes the row it was bound with, then notifyDataSetChanged rebinds
            // every row.
            selBox.setOnClickListener {
                data.removeAt(position)
                callback(data)
                notifyDataSetChanged()
            }
        }
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.tv_name)
        val selBox = itemView.findViewById<ImageView>(R.id.itemSel)
    }

}
