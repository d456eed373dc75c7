/*
 * A RecyclerView adapter that shows each string of a list as a tag name in
 * item_home_page_selected_tag rows; setData replaces the list and redraws all rows.
 */
package com.solrorel.vshow.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R

class PurpleTagSelectedAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: ArrayList<String> = ArrayList<String> ()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_page_selected_tag, parent, false)

        return ViewHolder(view)
    }

    /**
     * The cast always holds because onCreateViewHolder only ever creates this ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        //渲染item UI
        (holder as ViewHolder).name.text = data[position]
    }

    override fun getItemCount(): Int {
        //设置item的总数量
        return data.size
    }

    fun setData(data: ArrayList<String> ) {
        // Keeps the caller's list itself, not a copy, so later edits to that list appear only
        // after another setData or notify call.
        this.data = data;
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById<TextView>(R.id.tv_name) as TextView
    }
}
