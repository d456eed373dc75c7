/*
 * A full-width drop-down popup that lists MapValue entries by name and reports the key and name of
 * the tapped entry. show copies the given list into dataList, stores the callback, refreshes
 * TextAdapter and opens the window below the anchor. It opens through the overridden
 * showAsDropDown, which on API 24 and up sizes the window to the space under the anchor.
 * TextAdapter reads dataList and callback from the outer instance and keeps the highlighted row in
 * selPos. A tap on a row, or on datePopLayout, closes the window.
 */
package com.solrorel.vshow.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.DateMapList
import com.solrorel.vshow.util.ScreenUtil

class PopupSingleSelector @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : PopupWindow(context, attrs, defStyleAttr, defStyleRes) {
    private val context: Context

    private var datePopLayout: ConstraintLayout
    private var singleList: RecyclerView

    private val adapter: TextAdapter
    private val dataList = ArrayList<DateMapList.MapData.MapValue>()
    /**
     * Set by show; it stays null until the first show, and while it is null a row tap only
     * highlights the row without closing the popup.
     */
    private var callback: ((selType: String, selName: String)->Unit)? = null

    init {
        this.context = context
        val view: View = LayoutInflater.from(context).inflate(R.layout.widget_popup_single, null, true)
        contentView = view

        datePopLayout = view.findViewById(R.id.datePopLayout)
        singleList  = view.findViewById(R.id.singleList)
        singleList.visibility = View.VISIBLE
        singleList.setLayoutManager( LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) )
        adapter = TextAdapter()
        singleList.setAdapter(adapter)

        isOutsideTouchable = true
        width = ScreenUtil.screenWidth

        // A tap on datePopLayout closes the popup without calling callback.
        datePopLayout.onClick(){
            dismiss()
        }
    }


    override fun showAsDropDown(anchor: View) {
        // 适配 android 7.0
        if (Build.VERSION.SDK_INT >= 24) {
            val visibleFrame = Rect()
            anchor.getGlobalVisibleRect(visibleFrame)
            // The height runs from the anchor's visible bottom to the screen bottom, plus the
            // status bar height; e.g. a 2000 px screen, anchor bottom 300 and status bar 60 give
            // 2000 - 300 + 60 = 1760.
            val height = anchor.resources.displayMetrics.heightPixels - visibleFrame.bottom + ScreenUtil.statusBarHeight
            setHeight(height)
        }
        super.showAsDropDown(anchor)
    }

    fun show(view: View, dataList: ArrayList<DateMapList.MapData.MapValue> , callback: (selType: String, selName: String)->Unit) {
        this.callback = callback
        // The entries are copied rather than held, so later changes to the caller's list do not
        // reach the adapter.
        this.dataList.clear()
        this.dataList.addAll(dataList)
        adapter.notifyDataSetChanged()
        showAsDropDown(view)
    }

    private inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    private inner class TextAdapter : RecyclerView.Adapter<TextViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Index of the highlighted row, -1 for none; show does not reset it, so the same index
         * stays highlighted in the next list shown.
         */
        public var selPos = -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, @SuppressLint("RecyclerView") position: Int) {
            holder.textView.text = dataList[position].name

            if (selPos == position) {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.purple_text_color))
                holder.textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.primaryTextColor))
                holder.textView.typeface = Typeface.DEFAULT
            }

            // The listener captures this bound position; notifyDataSetChanged rebinds every row,
            // so the bold highlight moves to the tapped row before callback runs and the popup
            // closes.
            holder.itemView.onClick() {
                selPos = position
                notifyDataSetChanged()
                callback?.let {
                    it(dataList[selPos].key, dataList[selPos].name)
                    dismiss()
                }
            }
        }
    }
}
