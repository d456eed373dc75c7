/*
 * Binds a list of bill entries into item_bill rows. The type passed in picks which amount field
 * and icon each row shows: "coins" selects coins, any other value selects money. Each row shows a
 * signed amount with an icon on its right, the entry time, and a title built from the entry's
 * custom_text as a spannable with tappable links.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.model.BillList
import com.solrorel.vshow.model.NoticeText
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.JSONUtil

class IntegralDetailAdapter(
    private val context: Context,
    private val dataList: ArrayList<BillList.BillData>,
    private val type: String
) : RecyclerView.Adapter<IntegralDetailAdapter.BillViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var integerDrawable: Drawable? = null
    private var coinsDrawable: Drawable? = null

    /**
     * Both icons are loaded once and shared by all rows. Their bounds are set to intrinsic size
     * here because setCompoundDrawables draws using the drawable's existing bounds.
     */
    init {
        integerDrawable = context.resources.getDrawable(R.drawable.ic_intager_48)
        integerDrawable!!.setBounds(
            0,
            0,
            integerDrawable!!.intrinsicWidth,
            integerDrawable!!.intrinsicHeight
        )
        coinsDrawable = context.resources.getDrawable(R.drawable.ic_coins_48)
        coinsDrawable!!.setBounds(
            0,
            0,
            coinsDrawable!!.intrinsicWidth,
            coinsDrawable!!.intrinsicHeight
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillViewHolder {
        return BillViewHolder(inflater.inflate(R.layout.item_bill, parent, false))
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: BillViewHolder, position: Int) {
        val data = dataList[position]
        // Amounts are stored as strings. A value starting with "-" is shown as is, and anything
        // else gets a "+" prefix: "-5" stays "-5", while "12" becomes "+12".
        if (type == "coins") {
            holder.detail.text =
                if (data.coins.startsWith("-")) data.coins else "+" + data.coins
        } else {
            holder.detail.text =
                if (data.money.startsWith("-")) data.money else "+" + data.money
        }
        holder.detail.setCompoundDrawables(
            null,
            null,
            if (type == "coins") coinsDrawable else integerDrawable,
            null
        )
        holder.time.text = data.created_at_text
        // custom_text is serialized to JSON and parsed by NoticeText into a spannable tinted with
        // colorAccent. A null result leaves the title empty.
        val text = NoticeText(JSONUtil.toJSON(data.custom_text))
        holder.title.text = text.getSpannableString(
            context, null,
            R.color.colorAccent
        ) ?: ""
        // Without LinkMovementMethod, clickable spans in the title would not respond to taps.
        holder.title.movementMethod = LinkMovementMethod.getInstance()
    }

    inner class BillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.itemBillTitle)
        val time: TextView = itemView.findViewById(R.id.itemBillTime)
        val detail: TextView = itemView.findViewById(R.id.itemBillDetail)

        init {
            // Set once per holder, since holders are reused across bindings.
            detail.typeface = FontsUtil.centuryGothicBold
        }
    }
}
