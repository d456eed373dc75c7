/*
 * Lists topics as tappable tags and keeps a selection list that taps toggle. After each change it
 * restyles every row and passes the list to callback. count sets the selection rule: a positive
 * value caps the size by dropping the oldest pick, a negative value allows one pick, and zero
 * leaves it unbounded.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.util.ColorTintUtil

class AllTopicAdapter(private val context: Context, private val mDatas: ArrayList<DynamicTopicList.DynamicTopic>,
                   private val count: Int,
                   private val callback:(ArrayList<DynamicTopicList.DynamicTopic>)->(Unit)): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Kept in tap order, so index 0 is the oldest selection and the cap removes it first.
     * Membership checks use the topics' equality.
     */
    private var selTagList = arrayListOf<DynamicTopicList.DynamicTopic>()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val selBox: ImageView = itemView.findViewById(R.id.itemSel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sel_info, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        holder.name.text = mDatas[position].topicName
        when {
            // Both branches set background, tint, text color and typeface so a recycled row never
            // keeps the other state's styling.
            selTagList.contains(mDatas[position]) -> {
                holder.selBox.visibility = View.GONE
                holder.name.background = context.getDrawable(R.drawable.bg_solid_222_radius_50)
                holder.name.backgroundTintList = ColorTintUtil.getColorTintFromColor(Color.WHITE)
                holder.name.setTextColor(context.resources.getColor(R.color.colorAccent))
                holder.name.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }
            else -> {
                holder.selBox.visibility = View.GONE
                holder.name.background = context.getDrawable(R.drawable.bg_stroke_666_radius_100)
                holder.name.backgroundTintList = null
                holder.name.setTextColor(context.resources.getColor(R.color.primaryTextColor))
                holder.name.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }

        // Example with count = 2 and [A, B] selected: tapping C removes A and gives [B, C], and
        // tapping B then gives [C]. With count = -1 and [A] selected, tapping C clears the list
        // and gives [C].
        holder.name.setOnClickListener {
            if (selTagList.contains(mDatas[position])) {
                selTagList.remove(mDatas[position])
            }
            else {
                if (count > 0 && selTagList.size >= count) {
                    selTagList.removeAt(0)
                }
                else if (count < 0) {
                    selTagList.clear()
                }
                selTagList.add(mDatas[position])
            }


            // Rebinds all rows, since selecting one topic can deselect another.
            notifyDataSetChanged()
            // callback receives the adapter's own list, not a copy, so later taps change what it
            // holds.
            callback(selTagList)

        }
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    /**
     * Returns the same live list that callback receives.
     */
    fun getSelList():ArrayList<DynamicTopicList.DynamicTopic> {
        return selTagList
    }
}
