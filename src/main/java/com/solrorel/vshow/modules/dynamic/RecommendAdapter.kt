/*
 * Binds a list of recommended users into RecyclerView rows, each showing an avatar, nickname,
 * gender and age, a country label with a location icon, and up to three photos. onBindViewHolder
 * reads the User at the row's position and wires the click handlers: the avatar and photos open
 * the user's home page, and the video button starts a call. The close button removes the user from
 * recommendList itself, so the list passed in is changed in place. When that removal empties the
 * list, the callback stored by setEmptyCallback runs, if one was set, before the adapter is
 * notified.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView

class RecommendAdapter(private val context: Context, private val recommendList: ArrayList<User>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Location icon shared by every row. Its bounds are set once in init because
     * setCompoundDrawables draws a drawable at its own bounds, which start out empty.
     */
    private var addressDrawable: Drawable

    /**
     * Optional listener run when closing a row leaves the list empty. It stays null until
     * setEmptyCallback is called, and while it is null nothing runs.
     */
    private var emptyCallback: (() -> Unit)? = null

    init {
        this.addressDrawable = context.resources.getDrawable(R.drawable.icon_dingwei_s)
        addressDrawable.setBounds(0, 0, this.addressDrawable.intrinsicWidth, this.addressDrawable.intrinsicHeight)
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun setEmptyCallback(callback: () -> Unit) {
        emptyCallback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_recommend, parent, false)
        return RecommendViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return recommendList.size
    }

    /**
     * Every view whose visibility or content depends on the user is set again on each bind, so a
     * recycled holder does not keep the previous user's photos.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = recommendList[position]
        val recommendViewHolder = holder as RecommendViewHolder
        // The context is cast to MainActivity here and to Activity for the call button, so the
        // adapter must be built with a MainActivity, otherwise binding throws ClassCastException.
        ImageLoader.displayImage(context as MainActivity, user.avatar, recommendViewHolder.itemRecommendAvatar,
                ScreenUtil.dp2px(80), ScreenUtil.dp2px(80))
        recommendViewHolder.itemRecommendNickname.text = user.nickname
        recommendViewHolder.itemRecommendGenderView.visibility = View.VISIBLE
        recommendViewHolder.itemRecommendGenderView.setGenderAngAge(user.gender, user.age)
        recommendViewHolder.itemRecommendInfo.setCompoundDrawables(addressDrawable, null, null, null)
        // Converts the user's country field to a country code and shows that code's display name
        // beside the location icon.
        recommendViewHolder.itemRecommendInfo.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(user.country))
        (holder.itemRecommendClose).onClick {
            recommendList.removeAt(position)
            // The callback runs only when the last user was just removed and a callback was set.
            if (recommendList.isEmpty() && emptyCallback != null) {
                emptyCallback!!()
            }
            notifyItemRemoved(position)
            // After the removal, the rows from position onward have shifted up, and this range
            // update rebinds them so their click handlers capture the new positions. For example,
            // with five users, closing position 1 leaves four and rebinds positions 1 to 3.
            notifyItemRangeChanged(position, itemCount - position)
        }
        holder.itemRecommendAvatar.onClick {
            HomePageActivity.to(context, user.uid)
        }
        holder.itemRecommendVideo.onClick {
            AVChatManager.call(context as Activity, user.uid)
        }
        // All three photo slots open the home page with the extra argument 0, whichever photo was
        // tapped.
        holder.itemRecommendPhotoOne.onClick {
            HomePageActivity.to(context, user.uid, 0)
        }
        holder.itemRecommendPhotoTwo.onClick {
            HomePageActivity.to(context, user.uid, 0)
        }
        holder.itemRecommendPhotoThird.onClick {
            HomePageActivity.to(context, user.uid, 0)
        }
        //设置照片
        if (user.photoList != null && !user.photoList.isEmpty()) {
            when (user.photoList.size) {
                1 -> {
                    holder.itemRecommendPhotoOne.visibility = View.VISIBLE
                    // A single photo uses the one-argument corner radius on the only visible slot.
                    holder.itemRecommendPhotoOne.setCornerRadius(ScreenUtil.dp2px(8))
                    ImageLoader.displayImage(context, user.photoList[0].filename, holder.itemRecommendPhotoOne, 360, 360)
                    holder.itemRecommendPhotoTwo.visibility = View.GONE
                    holder.itemRecommendPhotoThird.visibility = View.GONE
                }
                2 -> {
                    holder.itemRecommendPhotoOne.visibility = View.VISIBLE
                    holder.itemRecommendPhotoTwo.visibility = View.VISIBLE
                    // With two photos, the 8dp radius is split across the four-argument form. Each
                    // slot rounds two corners, and the two slots use opposite argument positions.
                    holder.itemRecommendPhotoOne.setCornerRadius(ScreenUtil.dp2px(8), 0, 0, ScreenUtil.dp2px(8))
                    holder.itemRecommendPhotoTwo.setCornerRadius(0, ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), 0)
                    ImageLoader.displayImage(context, user.photoList[0].filename, holder.itemRecommendPhotoOne, 360, 360)
                    ImageLoader.displayImage(context, user.photoList[1].filename, holder.itemRecommendPhotoTwo, 360, 360)
                    holder.itemRecommendPhotoThird.visibility = View.GONE
                }
                else -> {
                    // Three or more photos fill every slot, but only the first three are shown, so
                    // a list of five still shows items 0 to 2. The middle slot gets no rounding.
                    holder.itemRecommendPhotoOne.visibility = View.VISIBLE
                    holder.itemRecommendPhotoTwo.visibility = View.VISIBLE
                    holder.itemRecommendPhotoThird.visibility = View.VISIBLE
                    holder.itemRecommendPhotoOne.setCornerRadius(ScreenUtil.dp2px(8), 0, 0, ScreenUtil.dp2px(8))
                    holder.itemRecommendPhotoTwo.setCornerRadius(0)
                    holder.itemRecommendPhotoThird.setCornerRadius(0, ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), 0)
                    ImageLoader.displayImage(context, user.photoList[0].filename, holder.itemRecommendPhotoOne, 360, 360)
                    ImageLoader.displayImage(context, user.photoList[1].filename, holder.itemRecommendPhotoTwo, 360, 360)
                    ImageLoader.displayImage(context, user.photoList[2].filename, holder.itemRecommendPhotoThird, 360, 360)
                }
            }
        } else {
            holder.itemRecommendPhotoOne.visibility = View.GONE
            holder.itemRecommendPhotoTwo.visibility = View.GONE
            holder.itemRecommendPhotoThird.visibility = View.GONE
        }
    }

    /**
     * Looks up each row's views once at creation, so binding does not search the layout again.
     */
    private inner class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val itemRecommendClose: ImageView = itemView.findViewById(R.id.itemRecommendClose)
        val itemRecommendAvatar: RoundImageView = itemView.findViewById(R.id.itemRecommendAvatar)
        val itemRecommendPhotoOne: RoundImageView = itemView.findViewById(R.id.itemRecommendPhotoOne)
        val itemRecommendPhotoTwo: RoundImageView = itemView.findViewById(R.id.itemRecommendPhotoTwo)
        val itemRecommendPhotoThird: RoundImageView = itemView.findViewById(R.id.itemRecommendPhotoThird)
        val itemRecommendNickname: TextView = itemView.findViewById(R.id.itemRecommendNickname)
        val itemRecommendGenderView: GenderView = itemView.findViewById(R.id.itemRecommendGenderView)
        val itemRecommendInfo: TextView = itemView.findViewById(R.id.itemRecommendInfo)
        val itemRecommendVideo: TextView = itemView.findViewById(R.id.itemRecommendVideo)

        init {
            // Adds a press effect to the close button, avatar and video button; the photo slots
            // get none here.
            PressEffectUtil.addPressEffect(itemRecommendClose, itemRecommendAvatar, itemRecommendVideo)
        }
    }
}
