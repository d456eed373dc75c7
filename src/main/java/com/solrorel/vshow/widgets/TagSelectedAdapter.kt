/*
 * Shows the list of selected tag strings, each drawn as a white-tinted rounded label with
 * accent-coloured text and a visible remove icon. setData replaces the list and redraws every row.
 * Tapping a row's remove icon passes that row's text to the hosting AddTagActivity and then
 * redraws all rows, so the adapter's context must be that activity or the cast fails.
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
import com.solrorel.vshow.modules.user.AddTagActivity
import com.solrorel.vshow.util.ColorTintUtil

/**
 * The context supplies the drawables and colours and serves as the AddTagActivity host for
 * removals.
 */
class TagSelectedAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: ArrayList<String> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_selected_tag, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val string = data[position]
        with(holder as ViewHolder) {
            name.text = string
            selBox.visibility = View.VISIBLE
            name.background = context.getDrawable(R.drawable.bg_solid_222_radius_50);
            name.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFFFF.toInt())
            name.setTextColor(context.resources.getColor(R.color.colorAccent))
            selBox.setOnClickListener {
                (context as AddTagActivity).removeSelectedTag(holder.name.text.toString())
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setData(data: ArrayList<String>) {
        // The caller's list is held by reference, not copied, so the caller's later changes to it
        // appear at the next rebind.
        this.data = data
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val selBox: ImageView = itemView.findViewById(R.id.itemSel)
    }

}
