/*
 * Lets the user pick a date type from a three-column grid of icons and names fetched from
 * "user/info", returning the pick through a callback. show(callback) stores the callback, starts
 * the request and shows the dialog; the grid gets its adapter only when the response arrives.
 * Tapping a cell passes that type to the callback and dismisses, while the close button passes
 * null.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.PartyTypeList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import kotlinx.android.synthetic.main.dialog_date_type.*

/**
 * 约会类型对话框
 */
class DateTypeDialog(context: Context) : AppCompatDialog(context, 0) {

    // Set by show(callback); a null callback makes close and cell taps only dismiss.
    internal var callback: ((type: PartyTypeList.PartyType?)->Unit)? = null

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.setDimAmount(0.6f)
        setContentView(R.layout.dialog_date_type)
        // With cancel disabled, close and a grid tap are the only paths here that end the dialog
        // and notify the callback.
        setCancelable(false)
        // 关闭
        dateTypeClose.onClick {
            callback?.invoke(null)
            dismiss()
        }
        dateTypeList.layoutManager = GridLayoutManager(context, 3)

        PressEffectUtil.addPressEffect(dateTypeClose)
    }

    override fun dismiss() {
        // The press effect added in init is removed on every dismiss.
        PressEffectUtil.removePressEffect(dateTypeClose)
        super.dismiss()
    }

    fun show(callback: (type: PartyTypeList.PartyType?) -> Unit) {
        this.callback = callback
        // The request starts before show(), but the callback is already stored, so a fast tap
        // after loading still has a target.
        getPartyType()
        show()
    }
    private fun getPartyType(){
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("date_type_list"))
                .start(PartyTypeList::class.java) {
                    // The grid gets an adapter only on success with a non-null list; otherwise it
                    // stays empty and only close is usable.
                    if(it.requestErrorCode == ErrorCode.NO_ERROR && it.dateTypeList != null)dateTypeList.adapter = DateTypeAdapter(it.dateTypeList!!)
                }
    }
    inner class DateTypeAdapter(val dataList: List<PartyTypeList.PartyType>) : RecyclerView.Adapter<DateTypeViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateTypeViewHolder {
            val view = inflater.inflate(R.layout.item_date_type, parent, false)
            return DateTypeViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: DateTypeViewHolder, position: Int) {
            ImageLoader.displayImage(context, dataList[position].icon2, holder.dateImage as android.widget.ImageView)
            holder.textView.text = dataList[position].name
            holder.itemView.onClick {
                // A tap reports that cell's type and closes the dialog in one step.
                callback?.invoke(dataList[position])
                dismiss()
            }
        }
    }

    inner class DateTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateImage: RoundImageView = itemView.findViewById(R.id.dateImage)
        val textView: TextView = itemView.findViewById(R.id.text)
    }
}
