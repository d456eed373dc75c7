/*
 * Adapter for a feed of Dynamic items in two row types: data_type "1" uses DynamicViewHolder and
 * every other value uses DateViewHolder. Binding attaches press effects and data. Recycling
 * returns RoundImageView photos to ImageViewPool, empties the photo container and removes the
 * press effects, so each bind/recycle pair adds and removes them once. Detaching a
 * DynamicViewHolder stops its media. The mutation methods edit dynamicList and then send the
 * matching notify call.
 */
package com.solrorel.vshow.modules.dynamic

import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.modules.party.DateViewHolder
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.RoundImageView

class LabelDynamicAdapter(private val activity: RootActivity):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val dynamicList = ArrayList<Dynamic>()
    /**
     * Bound to the looper of the thread that builds the adapter; used only for the delayed refresh
     * in removeData.
     */
    private var handle = Handler()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The view types here must match the codes from getItemViewType.
            1 -> DynamicViewHolder(activity, parent as RecyclerView, LayoutInflater.from(activity).inflate(R.layout.item_dynamic, parent, false))
            else -> DateViewHolder(activity, LayoutInflater.from(activity).inflate(R.layout.item_date, parent, false))
        }
    }

    /**
     * Any data_type other than "1" is mapped to 2.
     */
    override fun getItemViewType(position: Int): Int {
        return when(dynamicList[position].data_type) {
            "1" -> 1
            else -> 2
        }
    }

    override fun getItemCount(): Int {
        return dynamicList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DynamicViewHolder) {
            PressEffectUtil.addPressEffect(
                    holder.avatar,
                    holder.itemDynamicFollow,
                    holder.itemDynamicVideo,
                    holder.itemDynamicLikeText,
                    holder.itemDynamicCommentText,
                    holder.itemDynamicTranslate,
                    holder.itemDynamicMore
            )
            holder.setData(dynamicList[position])
        } else if (holder is DateViewHolder) {
            PressEffectUtil.addPressEffect(
                    holder.avatar,
                    holder.itemDateFollow,
                    holder.itemDateLikeText,
                    holder.itemDateCommentText,
                    holder.itemDateMore,
                    holder.itemDateSignUp,
                    holder.itemDateLocal
            )
            holder.setData(dynamicList[position])
        }
    }

    /**
     * Stops media once a row scrolls out; video stops only when the holder has one, while audio
     * always stops.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is DynamicViewHolder) {
            if (holder.hasVideo()) {
                holder.stopPlayVideo()
            }
            holder.stopPlayAudio()
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is DynamicViewHolder) {
            // Each pooled view is released before removeAllViews detaches the children, so the
            // pool can hand them out again.
            for (i in 0 until holder.itemDynamicPhoto.childCount) {
                val childAt = holder.itemDynamicPhoto.getChildAt(i)
                if (childAt is RoundImageView)
                    ImageViewPool.releaseView(childAt)
            }
            holder.itemDynamicPhoto.removeAllViews()
            PressEffectUtil.removePressEffect(
                    holder.avatar,
                    holder.itemDynamicFollow,
                    holder.itemDynamicVideo,
                    holder.itemDynamicLikeText,
                    holder.itemDynamicCommentText,
                    holder.itemDynamicTranslate,
                    holder.itemDynamicMore
            )
        } else if (holder is DateViewHolder) {
            for (i in 0 until holder.itemDatePhoto.childCount) {
                val childAt = holder.itemDatePhoto.getChildAt(i)
                if (childAt is RoundImageView)
                    ImageViewPool.releaseView(childAt)
            }
            holder.itemDatePhoto.removeAllViews()
            PressEffectUtil.removePressEffect(
                    holder.avatar,
                    holder.itemDateFollow,
                    holder.itemDateLikeText,
                    holder.itemDateCommentText,
                    holder.itemDateMore,
                    holder.itemDateSignUp,
                    holder.itemDateLocal
            )
        }
        super.onViewRecycled(holder)
    }

    fun clear() {
        dynamicList.clear()
        notifyDataSetChanged()
    }

    /**
     * Announces only the appended range: with 10 existing rows plus 5 new, positions 10..14 are
     * inserted.
     */
    fun addAll(list: java.util.ArrayList<Dynamic>) {
        val start = dynamicList.size
        dynamicList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun addNewDynamic(dynamic: Dynamic) {
        // Inserts at the top and rebinds everything.
        dynamicList.add(0, dynamic)
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so edits made through it send no notification.
     */
    fun getAll(): ArrayList<Dynamic> = dynamicList

    fun updateDynamic(pos: Int, dynamic: Dynamic) {
        // Replaces the item only when pos is in range; notifyItemChanged is sent either way.
        if (dynamicList.isNotEmpty() && dynamicList.size > pos) {
            dynamicList[pos] = dynamic
        }
        notifyItemChanged(pos)
    }

    fun removeData(receivePos: Int) {
        // Out-of-range positions are ignored.
        if (dynamicList.isEmpty() || dynamicList.size <= receivePos) return
        dynamicList.removeAt(receivePos)
        notifyItemRangeRemoved(receivePos, 1)
        // Rebinds the rows after the removed one: removing index 2 from 8 leaves 7, so 5 rows from
        // position 2 are refreshed.
        notifyItemRangeChanged(receivePos, itemCount - receivePos)
        // The lambda captures receivePos, so one second later whichever row then sits at that
        // index is rebound.
        handle.postDelayed({
            notifyItemChanged(receivePos)
        }, 1000)
    }

}
