/*
 * Adapter that shows tag categories, one row per entry in the list given to setData. Each row
 * shows the entry's category name and a nested RecyclerView. The nested list gets a fresh
 * TagDetailAdapter for that entry's tags and a layout manager built by
 * OtherUtil.calcSpanSizeForTag.
 */
package com.solrorel.vshow.modules.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.UserTagList
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.widgets.TagDetailAdapter

class AllTagListAdapter(private val activity: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until setData is called.
     */
    private var data = ArrayList<UserTagList.AllTagList>()
    /**
     * Overwritten on every bind, so it holds only the nested adapter of the most recently bound
     * row.
     */
    private lateinit var adapter: TagDetailAdapter


    /**
     * Keeps the caller's list itself rather than a copy, then redraws every row.
     */
    fun setData(data: ArrayList<UserTagList.AllTagList>) {
        this.data = data
        notifyDataSetChanged()
    }

    /**
     * Indexes the list directly, so a position outside 0 until getItemCount() throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int) = data[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = LayoutInflater.from(activity).inflate(R.layout.me_edit_information_label_type_item, parent, false)
        return ViewHolder(inflate)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        holder.tagCategory.text = data[position].category

        // Builds a new nested adapter and layout manager on every bind, because a recycled row
        // must drop the tags of the entry it showed before.
        adapter = TagDetailAdapter(activity, data[position].list)
        val layoutMangager = OtherUtil.calcSpanSizeForTag(activity, data[position].list)
        holder.tagDetailList.layoutManager = layoutMangager
        holder.tagDetailList.adapter = adapter
    }

    private class ViewHolder(inflate: View) : RecyclerView.ViewHolder(inflate) {
        val tagCategory: TextView = inflate.findViewById(R.id.tag_category)
        val tagDetailList: RecyclerView = inflate.findViewById(R.id.tag_detail_list)
    }

}
