/*
 * Binds Dynamic moments into grid cells, sizing each cover from the shared item width and loading
 * the cover and avatar images. The list lives in this adapter, and each editing method sends the
 * matching RecyclerView notification after changing it. Taps on a cell or avatar go through
 * UserHelper.checkIdentity and navigate only when its callback reports true. The avatar press
 * effect is added on bind and removed on recycle, so the two calls stay paired for each holder.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil

class MomentAdapter(internal val activity: RootActivity, private val momentItemAttributes: OtherUtil.GridViewItemAttributes) : RecyclerView.Adapter<MomentViewHolder>() {
    /**
     * Backing list; getAll hands out this same instance, so edits made through it skip the
     * notifications.
     */
    private var momentDatas: ArrayList<Dynamic> = ArrayList()
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter.
     */
    private var handle = Handler()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentViewHolder {
        val itemView = LayoutInflater.from(activity).inflate(R.layout.item_moment, parent, false)
        return MomentViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MomentViewHolder, position: Int) {
        PressEffectUtil.addPressEffect(holder.itemMomentAvatar)
        val data = momentDatas[position]

        // Cover keeps a 170:224 width-to-height ratio
        val coverLp = holder.itemMomentCover.layoutParams
        coverLp.width = momentItemAttributes.itemWidth
        // Multiplies before the integer division, so an itemWidth of 340 gives 340 * 224 / 170 =
        // 448.
        coverLp.height = momentItemAttributes.itemWidth * 224 / 170
        holder.itemMomentCover.layoutParams = coverLp

        // Only the first photo becomes the cover, and an empty photo list skips the load.
        if (data.photo_list.isNotEmpty())
            ImageLoader.displayImage(activity, data.photo_list[0], holder.itemMomentCover, coverLp.width, coverLp.height)

        holder.itemMomentContent.text = data.content
        holder.itemMomentNickname.text = data.created_by_user.nickname
        holder.itemMomentCount.text = data.view_count

        ImageLoader.displayImage(activity, data.created_by_user.avatar, holder.itemMomentAvatar as ImageView, 168, 168)

        // The review status appears only on this screen. A checked_at of "0" shows it, any other
        // number hides it, and an empty value leaves the view as it was.
        if (activity is MyMomentActivity) {
            if (data.checked_at.isNotEmpty())
                holder.itemMomentStatus.visibility = if (data.checked_at.toLong() != 0L) View.GONE else View.VISIBLE
        }

        holder.itemView.onClick {
            UserHelper.checkIdentity(activity) {
                if (it) {
                    activity.startActivity(Intent(activity, MomentDetailActivity::class.java).putExtra("id", data.id))
                }
            }
        }

        holder.itemMomentAvatar.onClick {
            UserHelper.checkIdentity(activity) {
                if (it) {
                    HomePageActivity.to(activity, data.created_by_user.uid)
                }
            }
        }

    }

    override fun onViewRecycled(holder: MomentViewHolder) {
        super.onViewRecycled(holder)
        // Undoes the press effect that onBindViewHolder added, before the holder is reused.
        PressEffectUtil.removePressEffect(holder.itemMomentAvatar)
    }

    override fun getItemCount(): Int {
        return momentDatas.size
    }

    fun clear() {
        momentDatas.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<Dynamic>) {
        // The range starts at the old size, so 10 existing items plus 5 new ones notifies
        // positions 10 to 14.
        val start = momentDatas.size
        momentDatas.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun getAll() = momentDatas

    fun addNewDynamic(dynamic: Dynamic) {
        // New moments go to the top, and the full refresh rebinds every shifted position.
        momentDatas.add(0, dynamic)
        notifyDataSetChanged()
    }

    fun updateDynamic(pos: Int, dynamic: Dynamic) {
        if (momentDatas.isNotEmpty() && momentDatas.size > pos) {
            momentDatas[pos] = dynamic
        }

        notifyItemChanged(pos)
    }

    fun removeData(position: Int) {
        if (momentDatas.isNotEmpty() && momentDatas.size > position) {
            momentDatas.removeAt(position)
        }
        notifyItemRangeRemoved(position, 1)
        // Rebinds every item after the removed one so their bound positions stay current. For
        // example, with 9 items and position 3, 8 remain, and positions 3 to 7 are refreshed.
        notifyItemRangeChanged(position, itemCount - position)
        // Refresh the item at this position again once the removal animation has settled
        handle.postDelayed({
            notifyItemChanged(position)
        }, 1000)
    }
}
