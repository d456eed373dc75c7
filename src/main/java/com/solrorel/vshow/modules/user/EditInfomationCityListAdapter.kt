/*
 * Shows a list of City rows in a RecyclerView, each with the city name and a letter header.
 * setData replaces the whole list. onBindViewHolder compares each item's char with the item before
 * it, so headers only group correctly when the caller sorts the list by char first.
 */
package com.solrorel.vshow.modules.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.model.City

class EditInfomationCityListAdapter(private val activity: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until setData is called. After that it is the caller's
     * own list instance, not a copy.
     */
    private var data: ArrayList<City> = ArrayList()

    fun setData(data: ArrayList<City>) {
        this.data = data
        // Every row is rebound because no per-item change information is computed.
        notifyDataSetChanged()
    }

    /**
     * Indexes data directly, so a position outside 0 until size throws.
     */
    fun getItem(position: Int): City {
        return data[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.me_editinformation_locationlist_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: ViewHolder = holder as ViewHolder
        // Every city row hides the layout's arrow icon.
        item.arrow.visibility = View.GONE
        item.province_city.text = getItem(position).name
        item.indicator.text = getItem(position).char
        // The letter header is shown only where a new letter group starts
        if (position == 0) {
            item.indicator.visibility = View.VISIBLE
        } else {
            // Only neighbours are compared: chars A, A, B give a header at positions 0 and 2 and
            // none at 1. Unsorted data would repeat headers for the same letter.
            item.indicator.visibility = if (getItem(position - 1).char != getItem(
                    position
                ).char
            ) View.VISIBLE else View.GONE
        }
        // INVISIBLE keeps the divider's space but draws nothing, so only the last row lacks a
        // visible line.
        item.line.visibility = if (position == itemCount - 1) View.INVISIBLE else View.VISIBLE

    }


    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The cast in onBindViewHolder holds because onCreateViewHolder creates only this holder type.
     */
    private class ViewHolder(inflate: View) : RecyclerView.ViewHolder(inflate) {
        val province_city: TextView = inflate.findViewById(R.id.province_city)
        val indicator: TextView = inflate.findViewById(R.id.indicator)
        val arrow: ImageView = inflate.findViewById(R.id.arrow)

        val line: View = inflate.findViewById(R.id.line)
    }

}
