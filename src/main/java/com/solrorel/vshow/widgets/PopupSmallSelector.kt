/*
 * A full-width drop-down popup that lists MapValue entries, drawing the entry whose key equals
 * selType in white and the rest in the disabled color. show stores the callback and selType,
 * copies the list into dataList, refreshes TextAdapter and opens the window below the anchor. On
 * API 24 and up, the overridden showAsDropDown sizes the window to the space under the anchor
 * minus the navigation bar. Tapping a row passes its key and name to callback and closes the
 * window; tapping datePopLayout just closes it.
 */
package com.solrorel.vshow.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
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
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.ScreenUtil

class PopupSmallSelector @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : PopupWindow(context, attrs, defStyleAttr, defStyleRes) {
    private val context: Context

    private var datePopLayout: ConstraintLayout
    private var singleList: RecyclerView

    private val adapter: TextAdapter

    /**
     * Key of the entry drawn as selected; it is compared with each MapValue.key while binding, and
     * only show changes it.
     */
    private var selType = "0"

    private val dataList = ArrayList<DateMapList.MapData.MapValue>()
    private var callback: ((selType: String, selName: String)->Unit)? = null

    init {
        this.context = context
        val view: View = LayoutInflater.from(context).inflate(R.layout.widget_popup_small, null, true)
        contentView = view

        datePopLayout = view.findViewById(R.id.datePopLayout)
        singleList  = view.findViewById(R.id.singleList)
        singleList.visibility = View.VISIBLE
        singleList.setLayoutManager( LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) )
        adapter = TextAdapter()
        singleList.setAdapter(adapter)

        isOutsideTouchable = true
        width = ScreenUtil.screenWidth

        datePopLayout.onClick(){
            dismiss()
        }


    }


    override fun showAsDropDown(anchor: View) {
        // 适配 android 7.0
        if (Build.VERSION.SDK_INT >= 24) {
            val visibleFrame = Rect()
            anchor.getGlobalVisibleRect(visibleFrame)
            // Subtracts the navigation bar height, plus 16 dp more when that height is over 110
            // px; e.g. a 2000 px screen, anchor bottom 300, bar 120 and 48 px for 16 dp give 2000
            // - 300 - 168 = 1532, while a 100 px bar gives 2000 - 300 - 100 = 1600.
            val height = anchor.resources.displayMetrics.heightPixels - visibleFrame.bottom - (if (ScreenUtil.navigationBarHeight > 110) ScreenUtil.navigationBarHeight+ScreenUtil.dp2px(16) else ScreenUtil.navigationBarHeight)
            setHeight(height)
        }
        super.showAsDropDown(anchor)
    }

    fun show(view: View, selType: String, dataList: ArrayList<DateMapList.MapData.MapValue> , callback: (selType: String, selName: String)->Unit) {
        this.callback = callback
        // Set before notifyDataSetChanged so the rebinding rows compare against the new key.
        this.selType = selType
        this.dataList.clear()
        this.dataList.addAll(dataList)
        adapter.notifyDataSetChanged()
        showAsDropDown(view)
    }

    private inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text)
        val line: View = itemView.findViewById(R.id.line)
    }

    private inner class TextAdapter : RecyclerView.Adapter<TextViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, @SuppressLint("RecyclerView") position: Int) {
            holder.textView.text = dataList[position].name
            // The Long hex literal is converted with toInt to the Int ARGB color passed to
            // getColorTintFromColor.
            holder.line.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFF333333L.toInt())

            if (selType == dataList[position].key) {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.disabledTextColor))
            }

            // Uses the position captured at bind time; the row highlight follows selType, which
            // this tap does not change, and callback is called only when it is set, after which
            // the popup closes.
            holder.itemView.onClick() {

                notifyDataSetChanged()
                callback?.let {
                    it(dataList[position].key, dataList[position].name)
                    dismiss()
                }
            }
            // Hides the divider under the last row only, so N rows show N - 1 lines.
            holder.line.visibility = if (position == itemCount-1) View.GONE else View.VISIBLE
        }
    }
}
