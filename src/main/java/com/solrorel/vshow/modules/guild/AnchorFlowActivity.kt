/*
 * Shows a guild's anchor flow records as a scrolling list for the current or previous month. Rows
 * come from the "trade-union/stat-union-live" request. The checkbox sets `current` and requests
 * again. A successful response replaces `preFlowList`, which `AnchorAdapter` reads directly, and
 * the whole list is then redrawn. Press effects are added to the back button and checkbox in
 * `onCreate` and removed in `onDestroy`.
 */
package com.solrorel.vshow.modules.guild

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.AnchorFlowList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RoundImageView

import java.util.ArrayList

class AnchorFlowActivity : RootActivity() {

    /**
     * Backing rows shared with `AnchorAdapter`; only `getAnchorFlow` changes it, and each change
     * must be followed by a notify call.
     */
    private var preFlowList = ArrayList<AnchorFlowList.Flow>()

    private lateinit var anchorAdapter: AnchorAdapter

    /**
     * Sent as `is_current`: 1 while the checkbox is unchecked (current month), 0 once it is
     * checked (last month).
     */
    private var current = 1//是否当月

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anchor_flow)
        // Moves the top line below the status bar; the cast requires this view's parent to be a
        // ConstraintLayout.
        findViewById<View>(R.id.anchorFlowTopLine).layoutParams.let {
            (it as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        }
        findViewById<ImageView>(R.id.anchorFlowBack).onClick { finish() }

        findViewById<CheckBox>(R.id.anchorFlowCheck).setOnCheckedChangeListener { button, isChecked ->
            current = if (isChecked) 0 else 1
            findViewById<CheckBox>(R.id.anchorFlowCheck).text = getString(
                if (isChecked) R.string.last_month else R.string.current_month
            )
            getAnchorFlow()
        }
        findViewById<RecyclerView>(R.id.anchorFlowList).layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        // Must be assigned before the first `getAnchorFlow`, because its callback calls
        // `notifyDataSetChanged` on this lateinit adapter.
        anchorAdapter = AnchorAdapter()
        findViewById<RecyclerView>(R.id.anchorFlowList).adapter = anchorAdapter
        getAnchorFlow()


        PressEffectUtil.addPressEffect(
            findViewById<ImageView>(R.id.anchorFlowBack),
            findViewById<CheckBox>(R.id.anchorFlowCheck)

        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the effects from the same two views that received them in `onCreate`.
        PressEffectUtil.removePressEffect(
            findViewById<ImageView>(R.id.anchorFlowBack),
            findViewById<CheckBox>(R.id.anchorFlowCheck)

        )
    }

    private inner class AnchorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar  = itemView.findViewById<RoundImageView>(R.id.itemGuildAnchorAvatar)
        val nickname    = itemView.findViewById<TextView>(R.id.itemGuildAnchorTitle)
        val id          = itemView.findViewById<TextView>(R.id.itemGuildAnchorID)
        val value       = itemView.findViewById<TextView>(R.id.itemGuildAnchorValue)
        val time         = itemView.findViewById<TextView>(R.id.itemGuildAnchorTime)
        init {
            // Only the ID text gets the Century Gothic typeface.
            id.setTypeface(FontsUtil.centuryGothicRegular)
        }
    }

    private inner class AnchorAdapter: RecyclerView.Adapter<AnchorViewHolder>() {

        private val inflater    = LayoutInflater.from(this@AnchorFlowActivity)

        override fun getItemCount(): Int = preFlowList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnchorViewHolder =
            AnchorViewHolder(inflater.inflate(R.layout.item_guild_anchor_flow, parent, false))

        override fun onBindViewHolder(holder: AnchorViewHolder, position: Int) {
            preFlowList[position].let {

                // Avatar requested at 168 by 168.
                ImageLoader.displayImage(this@AnchorFlowActivity, it.avatar, holder.avatar, 168, 168)
                holder.id.setText("ID:${it.uid}")
                holder.nickname.setText(it.nickname)
                // Label and value are joined directly, so a `valid_days` of 12 shows the
                // valid-date label followed by "12".
                holder.value.setText(getString(R.string.valid_date) + it.valid_days.toString())
                holder.time.setText(getString(R.string.live_duration) + it.live_length)
            }
        }

    }

    private fun getAnchorFlow() {
        post(this, "trade-union/stat-union-live")
                .addParam("is_current", current)
                .start(AnchorFlowList::class.java) {
                    // On any error code the old rows stay on screen.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Cleared first, so a null or empty `data` leaves an empty list.
                        preFlowList.clear()
                        it.data?.takeIf { it.isNotEmpty() }?.let {
                            preFlowList.addAll(it)
                        }
                        // Full refresh, because the whole list has been replaced.
                        anchorAdapter.notifyDataSetChanged()
                    }
                }
    }


}
