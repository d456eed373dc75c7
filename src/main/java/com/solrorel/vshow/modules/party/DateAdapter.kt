/*
 * A RecyclerView adapter that shows Dynamic items in DateViewHolder rows, backed by a private
 * list. Each mutator changes that list and then sends the matching notify call. getAll hands out
 * the live list, so changes made through it skip notification. Binding adds press effects to a
 * row's views. Recycling removes those effects and returns photo views to ImageViewPool, so the
 * two hooks must stay paired.
 */
package com.solrorel.vshow.modules.party

import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.modules.dynamic.ImageViewPool
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.RoundImageView

class DateAdapter (private val activity: RootActivity): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val dateList = ArrayList<Dynamic>()

    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter. It serves
     * only the delayed refresh in removeData.
     */
    private var handle: Handler = Handler()

    override fun getItemCount(): Int {
        return dateList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_date, parent, false)
        return DateViewHolder(activity, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DateViewHolder) {
            PressEffectUtil.addPressEffect(
                holder.avatar,
                holder.itemDateFollow,
                holder.itemDateLikeText,
                holder.itemDateCommentText,
                holder.itemDateMore,
                holder.itemDateSignUp,
                holder.itemDateLocal)
            holder.setData(dateList[position])
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is DateViewHolder) {
            // Photo children are RoundImageViews from ImageViewPool. Releasing them before
            // removeAllViews lets later rows reuse them; other child types are only detached.
            for (index in 0 until holder.itemDatePhoto.childCount) {
                val view = holder.itemDatePhoto.getChildAt(index)
                if (view is RoundImageView)
                    ImageViewPool.releaseView(view)
            }
            holder.itemDatePhoto.removeAllViews()
            PressEffectUtil.removePressEffect(
                holder.avatar,
                holder.itemDateFollow,
                holder.itemDateLikeText,
                holder.itemDateCommentText,
                holder.itemDateMore,
                holder.itemDateSignUp,
                holder.itemDateLocal)
        }
        super.onViewRecycled(holder)
    }

    fun clear() {
        dateList.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<Dynamic>) {
        val size = list.size
        // The old count is read before adding. With 10 items, adding 5 reports an insert of
        // positions 10 to 14.
        val itemCount = itemCount
        dateList.addAll(list)
        notifyItemRangeInserted(itemCount, size)
    }

    fun addNewDynamic(date: Dynamic) {
        // Adding at index 0 shifts every position, which is answered with a full refresh.
        dateList.add(0, date)
        notifyDataSetChanged()
    }

    fun updateDynamic(pos: Int, date: Dynamic) {
        // An out-of-range pos leaves the list as it is, but notifyItemChanged still fires.
        if (dateList.isNotEmpty() && dateList.size > pos)
        {
            dateList[pos] = date
        }
        notifyItemChanged(pos)
    }

    fun removeData(receivePos: Int) {
        if (dateList.isNotEmpty() && dateList.size > receivePos)
        {
            dateList.removeAt(receivePos)
        }
        notifyItemRangeRemoved(receivePos, 1)
        // Rebinds the rows after the gap so they see their new positions. With 6 items, removing
        // index 2 leaves 5, and positions 2 to 4 are rebound.
        notifyItemRangeChanged(receivePos, itemCount - receivePos)

        // One second later the row now at receivePos is rebound once more.
        handle.postDelayed({
            notifyItemChanged(receivePos)
        }, 1000)
    }

    fun getAll(): ArrayList<Dynamic>{
        return dateList
    }

}
