/*
 * Shows a full-width drop-down popup with a province list on the left and a city list on the
 * right, and reports one chosen area name through a callback. show stores the callback, the
 * provinces and the city JSON, then opens the popup under an anchor view. Tapping a province fills
 * the city list by parsing that JSON. A tap on either list writes the shared selArea string. The
 * confirm button passes selArea to the callback and closes the popup, while the clear button and
 * the backdrop reset selArea and swap in fresh adapters with no highlighted row.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.City
import com.solrorel.vshow.model.ProvinceCodeList
import com.solrorel.vshow.util.ScreenUtil

import org.json.JSONObject

class PopupDoubleSelector @JvmOverloads constructor(
    private val context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0, defStyleRes: Int = 0
) :
    PopupWindow(context, attrs, defStyleAttr, defStyleRes) {
    private val datePopLayout: ConstraintLayout
    private val twoListLayout: LinearLayout
    private val leftList: RecyclerView
    private val rightList: RecyclerView
    private val clearSelect: TextView
    private val selectOk: TextView
    /**
     * Set by show; until then the confirm button neither reports anything nor closes the popup.
     */
    private var callback: ((String) -> Unit)? = null
    /**
     * Read through the outer class by every ProvinceAdapter instance, so the fresh adapters built
     * on clear still list the same provinces.
     */
    private val dataList = ArrayList<ProvinceCodeList.Province>()
    /**
     * Raw JSON whose "city_list" object maps each province code, written as a string, to an array
     * of cities.
     */
    private var cityJson = ""
    /**
     * Area name given to the callback. It is set by a city tap or by a tap on the first province,
     * and emptied by clear or by a backdrop tap.
     */
    private var selArea = ""
    private val proAdapter: ProvinceAdapter
    private val cityAdapter: CityAdapter

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.widget_popup_single, null, true)
        datePopLayout = contentView.findViewById(R.id.datePopLayout)
        twoListLayout = contentView.findViewById(R.id.twoListLayout)
        leftList = contentView.findViewById(R.id.leftList)
        rightList = contentView.findViewById(R.id.rightList)
        clearSelect = contentView.findViewById(R.id.clearSelect)
        selectOk = contentView.findViewById(R.id.selectOk)
        twoListLayout.visibility = View.VISIBLE
        clearSelect.visibility = View.VISIBLE
        selectOk.visibility = View.VISIBLE
        leftList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rightList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        proAdapter = ProvinceAdapter()
        cityAdapter = CityAdapter(arrayListOf())
        leftList.adapter = proAdapter
        rightList.adapter = cityAdapter

        isOutsideTouchable = true
        width = ScreenUtil.screenWidth

        // New adapters are attached instead of notifying the old ones, so each selPos starts again
        // at -1 and no row stays highlighted; the city list empties and the popup stays open.
        clearSelect.onClick {
            selArea = ""
            leftList.adapter = ProvinceAdapter()
            rightList.adapter = CityAdapter(arrayListOf())
        }
        twoListLayout.onClick {
            // Swallows clicks on the list area so the backdrop listener does not dismiss
        }

        selectOk.onClick {
            // dismiss sits inside run, so with a null callback the popup does not close either.
            callback?.run {
                invoke(selArea)
                dismiss()
            }
        }

        // Taps that reach the backdrop outside the list area close the popup and reset the
        // selection the same way clear does.
        datePopLayout.onClick {
            dismiss()
            selArea = ""
            leftList.adapter = ProvinceAdapter()
            rightList.adapter = CityAdapter(arrayListOf())
        }
    }


    override fun showAsDropDown(anchor: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val rect = Rect()
            anchor.getGlobalVisibleRect(rect)
            // Height runs from the anchor's bottom edge to the screen bottom, less the navigation
            // bar, plus 16dp more when that bar is taller than 110px. For example, 2400 - 400 -
            // (130 + 48) = 1822 when dp2px(16) is 48.
            height = anchor.resources.displayMetrics.heightPixels - rect.bottom -
                    if (ScreenUtil.navigationBarHeight > 110) ScreenUtil.navigationBarHeight + ScreenUtil.dp2px(16) else ScreenUtil.navigationBarHeight
        }
        super.showAsDropDown(anchor)
    }

    fun show(
        view: View, dataList: ArrayList<ProvinceCodeList.Province>,
        cityJson: String, callback: ((String) -> Unit)
    ) {
        this.callback = callback
        // Copied into the popup's own list, which every ProvinceAdapter reads.
        this.dataList.clear()
        this.dataList.addAll(dataList)
        this.cityJson = cityJson
        // Notifies whichever adapters are attached now, which clear may have replaced; selPos and
        // selArea carry over from an earlier show.
        leftList.adapter?.notifyDataSetChanged()
        rightList.adapter?.notifyDataSetChanged()
        showAsDropDown(view)
    }

    inner class ProvinceAdapter : RecyclerView.Adapter<TextViewHolder>() {

        private val inflater = LayoutInflater.from(context)
        /**
         * -1 means no row is highlighted. Each tap calls notifyDataSetChanged so every row
         * rebinds, and only the tapped row ends up bold and purple.
         */
        var selPos = -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.textView.text = dataList[position].name
            if (selPos == position) {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.purple_text_color))
                holder.textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.primaryTextColor))
                holder.textView.typeface = Typeface.DEFAULT
            }
            holder.itemView.onClick {
                selPos = position
                notifyDataSetChanged()
                // The first province counts as a full choice by itself: its name becomes selArea
                // and the city list empties. Any other province only loads its cities, and selArea
                // changes once a city is tapped.
                if (position == 0) {
                    selArea = dataList[position].name
                    rightList.adapter = CityAdapter(arrayListOf())
                } else {
                    if (cityJson.isNotEmpty()) {
                        try {
                            val typeToken = object : TypeToken<ArrayList<City>>() {}.type
                            // For example, a province with code 11 reads city_list["11"]. A
                            // missing key yields null here, so the chained toString throws, and
                            // the catch below shows an empty list.
                            val json = JSONObject(cityJson).optJSONObject("city_list")
                                .optJSONArray(dataList[position].code.toString()).toString()
                            val cityDataList = Gson().fromJson<ArrayList<City>>(json, typeToken)
                            rightList.adapter = CityAdapter(cityDataList)
                        } catch (e: Exception) {
                            // Missing or malformed city data empties the city list
                            rightList.adapter = CityAdapter(arrayListOf())
                        }

                    }
                }
            }
        }

    }


    /**
     * Each province tap builds a new instance over that province's cities, so no city is
     * highlighted at first.
     */
    inner class CityAdapter(private val dataList: ArrayList<City>) :
        RecyclerView.Adapter<TextViewHolder>() {

        private val inflater = LayoutInflater.from(context)
        var selPos = -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.textView.text = dataList[position].name
            if (selPos == position) {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.purple_text_color))
                holder.textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.primaryTextColor))
                holder.textView.typeface = Typeface.DEFAULT
            }
            holder.itemView.onClick {
                selPos = position
                notifyDataSetChanged()
                // Stores the city name alone, without its province.
                selArea = dataList[position].name
            }
        }

    }

    inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each inflated item_text row must contain a TextView with id text.
         */
        val textView: TextView = itemView.findViewById(R.id.text)
    }
}
