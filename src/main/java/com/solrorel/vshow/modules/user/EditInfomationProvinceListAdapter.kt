/*
 * Province counterpart of the city adapter: it binds ProvinceCodeList.Province items into the same
 * row layout. Letter headers appear only where char changes from the previous row, so the list
 * should already be sorted by char. Unlike the city adapter it never touches the row's arrow,
 * which keeps whatever state the layout gives it.
 */
package com.solrorel.vshow.modules.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.model.ProvinceCodeList

class EditInfomationProvinceListAdapter(private val activity: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Typed as a read-only List, so the adapter never changes the provided data. setData swaps in
     * the new reference.
     */
    private var data: List<ProvinceCodeList.Province> = ArrayList()
    fun setData(data: List<ProvinceCodeList.Province>) {
        this.data = data
        // Full refresh, with no diffing between the old and new lists.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ProvinceCodeList.Province {
        return data[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.me_editinformation_locationlist_item, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast works because onCreateViewHolder only returns this private holder class.
        val item: ViewHolder = holder as ViewHolder
        item.province_city.text = getItem(position).name
        item.indicator.text = getItem(position).char
        // The letter header is shown only where a new letter group starts
        if (position == 0) {
            item.indicator.visibility = View.VISIBLE
        } else {
            // Example: chars B, B, C show a header at positions 0 and 2 and hide it at 1.
            item.indicator.visibility = if (getItem(position - 1).char != getItem(
                    position
                ).char
            ) View.VISIBLE else View.GONE
        }
        // Only the final row hides its divider. It stays INVISIBLE rather than GONE, so row
        // heights stay equal.
        item.line.visibility = if (position == itemCount - 1) View.INVISIBLE else View.VISIBLE

    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * No arrow view is looked up, so binding leaves it untouched.
     */
    private class ViewHolder(inflate: View) : RecyclerView.ViewHolder(inflate) {
        val province_city: TextView = inflate.findViewById(R.id.province_city)
        val indicator: TextView = inflate.findViewById(R.id.indicator)
        val line: View = inflate.findViewById(R.id.line)
    }

}
