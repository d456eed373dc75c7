/*
 * Feeds a RecyclerView grid that mixes an optional square entry at position 0, an optional
 * recommend entry at recommendPos, and user cards from dynamicExploreList. getItemCount,
 * getItemViewType and the index arithmetic in onBindViewHolder all read the same state:
 * squareData, recommendList and recommendPos. That state should change only through setSquareData,
 * addRecommend, addAll and clear, which also send the matching notify calls. setSquareData keeps
 * recommendPos at 1 while a square is shown and at 0 otherwise, and the recommend entry is counted
 * only once the user list is non-empty. Taps on the rows open profile, chat, meet and match
 * screens.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.MeetEnterData
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.model.SquareData
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RCConstraintLayout
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.modules.main.MeetActivity
import com.solrorel.vshow.modules.match.MatchActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager

/**
 * itemAttributes supplies spanCount, which picks corner radii by grid column, and itemWidth, which
 * sizes the recommend card and its cover with a height of four thirds of the width.
 */
class DynamicExploreAdapter(val activity: RootActivity, private val itemAttributes: OtherUtil.GridViewItemAttributes) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * User cards in adapter order. addAll appends only entries not already contained, and clear
     * empties this list without touching the square or recommend state.
     */
    private val dynamicExploreList = ArrayList<NewUserList.UserInfo>()

    /**
     * Non-null exactly when the square entry occupies position 0.
     */
    private var squareData : SquareData.Data? = null
    /**
     * Gives the recommend card its title and intro. onBindViewHolder dereferences it with !!, so
     * it relies on addRecommend setting it whenever recommendList is filled.
     */
    private var recommendData : MeetEnterData.Data? = null

    /**
     * Only its emptiness and the cover of its first element are read; when non-empty, the
     * recommend entry is shown if the user list has items.
     */
    private val recommendList = ArrayList<MeetEnterData.Data.UserData>()

    /**
     * Fixed adapter position of the square entry.
     */
    private val squarePos = 0
    /**
     * Starts at 1. setSquareData sets it to 1 while a square is shown and to 0 otherwise, so the
     * recommend entry sits right after the square or at the very top.
     */
    private var recommendPos = 1

    /**
     * Type 1 builds the recommend card, type 2 the square card, and every other type, including 0,
     * a user card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return when(viewType) {
            1 -> {
                view = LayoutInflater.from(activity).inflate(R.layout.item_meet_enter, parent, false)
                RecommendViewHolder(view, itemAttributes.itemWidth)
            }
            2 -> {
                view = LayoutInflater.from(activity).inflate(R.layout.layout_square_enter, parent, false)
                SquareViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(activity).inflate(R.layout.item_near, parent, false)
                CommentUserViewHolder(view)
            }
        }
    }

    /**
     * The square is checked first, so with a square and recommendPos 1 the types run 2, 1, 0, 0…;
     * with no square and recommendPos 0 they run 1, 0, 0….
     */
    override fun getItemViewType(position: Int): Int {
        return if (squareData != null && position == 0) {
            // 广场
            2
        } else if (recommendList.isNotEmpty() && position == recommendPos) {
            // 推荐
            1
        } else {
            // 图文
            0
        }
    }

    /**
     * Example: 10 users with square and recommend gives 12; 10 users with recommend only gives 11;
     * no users but a square gives 1, because the recommend entry is never counted while the user
     * list is empty.
     */
    override fun getItemCount(): Int {
        if (dynamicExploreList.isEmpty()) {
            return if (squareData == null) 0 else 1
        } else {
            // This branch has at least one user and recommendPos is only ever 0 or 1, so the size
            // check passes and the count depends on recommendList alone.
            if (dynamicExploreList.size >= recommendPos && recommendList.isNotEmpty()) {
                // 有推荐
                return if (squareData == null) {
                    dynamicExploreList.size + 1
                } else {
                    dynamicExploreList.size + 2
                }
            } else {
                // 没推荐
                return if (squareData == null) {
                    dynamicExploreList.size
                } else {
                    dynamicExploreList.size + 1
                }
            }
        }
    }

    /**
     * Chooses the binding by holder class. User rows convert the adapter position back to a list
     * index by subtracting the entries placed before them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ExploreViewHolder) {
            val daPos = when {
                recommendList.isNotEmpty() && position >= recommendPos -> {
                    if (squareData == null) position - 1 else position - 2
                }
                else -> {
                    if (squareData == null) position else position - 1
                }
            }
            val pos = if (squareData == null) position else position - 1
            if (pos % itemAttributes.spanCount == 0) {
                holder.itemExploreLayout.setRadius(ScreenUtil.dp2px(4), 0, 0, ScreenUtil.dp2px(4))
            } else if (pos % itemAttributes.spanCount == itemAttributes.spanCount - 1) {
                holder.itemExploreLayout.setRadius(0, ScreenUtil.dp2px(4), ScreenUtil.dp2px(4), 0)
            } else {
                holder.itemExploreLayout.setRadius(0, 0, 0, 0)
            }
            holder.setData(dynamicExploreList[daPos])
        } else if (holder is CommentUserViewHolder) {
            // Skip the square and recommend entries when mapping to the list index
            val index = when {
                recommendList.isNotEmpty() && position >= recommendPos -> {
                    if (squareData == null) position - 1 else position - 2
                }
                else -> {
                    if (squareData == null) position else position - 1
                }
            }
            val data = dynamicExploreList[index]
            with(holder) {
                PressEffectUtil.addPressEffect(itemNearAvatar, itemNearFav, itemNearPhotoOne, itemNearPhotoTwo, itemNearPhotoThird)
                // The avatar is requested at 168 by 168.
                ImageLoader.displayImage(activity, data.avatar, itemNearAvatar, 168, 168)
                itemNearNickname.text = data.nickname
                itemNearOldNickname.visibility = View.GONE
                itemNearOnline.visibility = if (data.is_online == 1) View.VISIBLE else View.GONE
                itemNearOnlineView.visibility = if (data.is_online == 1) View.VISIBLE else View.GONE
                // Shows the age alone, or the age and constellation joined by a middle dot when a
                // constellation is set.
                itemNearAge.text = "${data.age}${if (data.detailData.constellation.isNotEmpty()) "·${data.detailData.constellation}" else ""}"
                // The tag ties the label to this user so the delayed measurement below can tell
                // whether the holder was rebound in the meantime.
                itemNearJob.tag = data
                if (data.detailData.job.isNotEmpty()) {
                    itemNearJob.text = data.detailData.job
                    // The width check runs 400 ms later and reads itemNearBaseInfoLayout.width at
                    // that moment, not at bind time.
                    itemNearJob.postDelayed({
                        // A recycled holder now carries another object in its tag, so this stale
                        // run leaves the label alone.
                        if (itemNearJob.tag !== data) return@postDelayed
                        val itemJobWidth = itemNearJob.paint.measureText(data.detailData.job) + ScreenUtil.dp2px(16)
                        val itemAgeWidth = itemNearAge.paint.measureText(itemNearAge.text.toString()) + ScreenUtil.dp2px(16)
                        val itemOnlineWidth = itemNearOnlineView.paint.measureText(activity.getString(R.string.online)) + ScreenUtil.dp2px(16)
                        // Room left for the job is the row width minus the age label, minus the
                        // online label when online, minus 40dp; each label counts its text plus
                        // 16dp. Example at density 3: row 600px, age 150px, offline, 40dp is
                        // 120px, so the limit is 330px, and a 400px job label is clamped to 330px.
                        val itemJobLimitWidth = itemNearBaseInfoLayout.width - itemAgeWidth - (if (data.is_online == 1) itemOnlineWidth else 0f) - ScreenUtil.dp2px(40)
                        if (itemJobLimitWidth < itemJobWidth) {
                            itemNearJob.width = itemJobLimitWidth.toInt()
                        } else {
                            // When the job fits, both width limits are lifted so the label wraps
                            // its text.
                            itemNearJob.minWidth = 0
                            itemNearJob.maxWidth = Int.MAX_VALUE
                        }
                        itemNearJob.visibility = View.VISIBLE
                    }, 400)
                } else {
                    itemNearJob.visibility = View.GONE
                }
                // Distance appears only on a non-abroad channel and only when the text is
                // non-empty.
                itemNearDistance.visibility = if (!ChannelLibrary.isAbroad && data.distance_text.isNotEmpty()) View.VISIBLE else View.GONE
                itemNearDistance.text = data.distance_text
                // For CN users with a city, shows province·city, dropping the province when it is
                // empty or equal to the city; otherwise shows the display name of the country
                // code.
                itemNearArea.text = if (data.country == "CN" && data.detailData.city.isNotEmpty()) {
                    "${if (data.detailData.province.isNotEmpty() && data.detailData.province != data.detailData.city) "${data.detailData.province}·" else ""}${data.detailData.city}"
                } else {
                    LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(data.country))
                }
                // isFirstChat 0 selects the chat-up icon, and any other value the direct-chat
                // icon.
                itemNearFav.setImageResource(if (data.isFirstChat == 0) R.drawable.ic_dashan_shouye else R.drawable.ic_siliao_shouye)
                holder.itemView.onClick {
                    HomePageActivity.to(activity, data.uid)
                }
                itemNearAvatar.onClick {
                    HomePageActivity.to(activity, data.uid)
                }
                // With isFirstChat 1 the tap opens the chat directly. Otherwise it goes through
                // ChatUpManager, and on success both the icon and the data flag flip, so the next
                // tap opens the chat.
                itemNearFav.onClick {
                    if (data.isFirstChat == 1) {
                        ChatActivity.to(activity, data.uid, data.avatar, data.nickname)
                    } else {
                        ChatUpManager.getInstance().chatUp(activity, data.uid, data.avatar, data.nickname) {
                            if (it) {
                                itemNearFav.setImageResource(R.drawable.ic_siliao_shouye)
                                data.isFirstChat = 1
                            }
                        }
                    }
                }
                // Each photo tap opens the profile with an extra argument of 0, although the photo
                // row is hidden further down.
                itemNearPhotoOne.onClick {
                    HomePageActivity.to(activity, data.uid, 0)
                }
                itemNearPhotoTwo.onClick {
                    HomePageActivity.to(activity, data.uid, 0)
                }
                itemNearPhotoThird.onClick {
                    HomePageActivity.to(activity, data.uid, 0)
                }
                itemNearPhotoLayout.visibility = View.GONE
            }
        } else if (holder is RecommendViewHolder) {
            // The column of the recommend card ignores the square. With a square and recommendPos
            // 1, pos is 0, so the first and fourth radius arguments get 4dp. With spanCount 2, a
            // pos of 1 puts 4dp on the middle two arguments instead.
            val pos = if (squareData == null) recommendPos else recommendPos - 1
            if (pos % itemAttributes.spanCount == 0) {
                holder.itemMeetLayout.setRadius(ScreenUtil.dp2px(4), 0, 0, ScreenUtil.dp2px(4))
            } else if (pos % itemAttributes.spanCount == itemAttributes.spanCount - 1) {
                holder.itemMeetLayout.setRadius(0, ScreenUtil.dp2px(4), ScreenUtil.dp2px(4), 0)
            } else {
                holder.itemMeetLayout.setRadius(0, 0, 0, 0)
            }
            // Only the first recommend entry's cover is shown, loaded at itemWidth by itemWidth
            // times 4/3, so a width of 300 loads at 300 by 400.
            val src = recommendList[0].room_enter_cover
            ImageLoader.displayImage(activity, src, holder.itemMeetCover, itemAttributes.itemWidth, (itemAttributes.itemWidth * 4 / 3f).toInt())
            // Safe only while recommendList is non-empty, because addRecommend fills that list
            // only after assigning recommendData.
            holder.itemMeetNickname.text = recommendData!!.title
            holder.itemMeetUserInfo.text = recommendData!!.intro
        } else if (holder is SquareViewHolder) {
            // 广场
            val data = squareData
            if (data != null) {
                with(holder) {
                    squareIntro.text = data.intro
                    squareNumber.text = data.title
                    // Shows at most three 24dp avatars. Lists of one or two show that many, and
                    // any longer list shows its first three.
                    if (data.list.isNullOrEmpty()) {
                        squareAvatarLayout.visibility = View.GONE
                    } else {
                        squareAvatarLayout.visibility = View.VISIBLE
                        when(data.list.size) {
                            1 -> {
                                squareAvatarOne.visibility = View.VISIBLE
                                squareAvatarTwo.visibility = View.GONE
                                squareAvatarThree.visibility = View.GONE
                                ImageLoader.displayImage(activity, data.list[0].avatar, squareAvatarOne, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            }
                            2 -> {
                                squareAvatarOne.visibility = View.VISIBLE
                                squareAvatarTwo.visibility = View.VISIBLE
                                squareAvatarThree.visibility = View.GONE
                                ImageLoader.displayImage(activity, data.list[0].avatar, squareAvatarOne, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                                ImageLoader.displayImage(activity, data.list[1].avatar, squareAvatarTwo, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            }
                            else -> {
                                squareAvatarOne.visibility = View.VISIBLE
                                squareAvatarTwo.visibility = View.VISIBLE
                                squareAvatarThree.visibility = View.VISIBLE
                                ImageLoader.displayImage(activity, data.list[0].avatar, squareAvatarOne, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                                ImageLoader.displayImage(activity, data.list[1].avatar, squareAvatarTwo, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                                ImageLoader.displayImage(activity, data.list[2].avatar, squareAvatarThree, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The press effect added when a view is attached is removed again in onViewDetachedFromWindow.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is ExploreViewHolder) {
            PressEffectUtil.addPressEffect(holder.itemExploreStatus)
        }
    }

    /**
     * On detach, any playing video is stopped before the press effect is removed.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is ExploreViewHolder) {
            if (holder.hasVideo()) {
                holder.stopPlayVideo()
            }
            PressEffectUtil.removePressEffect(holder.itemExploreStatus)
        }
    }

    inner class RecommendViewHolder(itemView: View, itemWidth: Int) : RecyclerView.ViewHolder(itemView) {
        val itemMeetLayout = itemView.findViewById<RCConstraintLayout>(R.id.itemMeetLayout)
        val itemMeetCover = itemView.findViewById<ImageView>(R.id.itemMeetCover)
        val itemMeetUserInfo = itemView.findViewById<TextView>(R.id.itemMeetUserInfo)
        val itemMeetNickname = itemView.findViewById<TextView>(R.id.itemMeetNickname)
        init {
            // Fixes the card to the grid cell width with a height of four thirds of that width,
            // matching the cover size requested when binding.
            val params = itemMeetLayout.layoutParams as ConstraintLayout.LayoutParams
            params.width = itemWidth
            params.height = (itemWidth * 4 / 3f).toInt()
            itemMeetLayout.layoutParams = params
            itemView.onClick {
                activity.startActivity(Intent(activity, MeetActivity::class.java))
            }
        }
    }

    inner class SquareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val squareIntro = itemView.findViewById<TextView>(R.id.squareIntro)
        val squareNumber = itemView.findViewById<TextView>(R.id.squareNumber)
        val squareAvatarLayout = itemView.findViewById<LinearLayout>(R.id.squareAvatar)
        val squareAvatarOne = itemView.findViewById<RoundImageView>(R.id.squareAvatarOne)
        val squareAvatarTwo = itemView.findViewById<RoundImageView>(R.id.squareAvatarTwo)
        val squareAvatarThree = itemView.findViewById<RoundImageView>(R.id.squareAvatarThree)
        init {
            squareNumber.typeface = FontsUtil.centuryGothicBold
            itemView.onClick {
                // The view stays disabled until the status callback returns, which blocks repeated
                // taps. It is re-enabled for every status: 0 opens matching, -1 shows the
                // receive-messages-only dialog, and other values do nothing else.
                it.isEnabled = false
                UserHelper.getLoginDeviceStatus(activity) { status ->
                    if (status == 0) {
                        activity.startActivity(Intent(activity, MatchActivity::class.java))
                    } else if (status == -1) {
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.receive_msg_only)
                            .setMessage(R.string.receive_msg_only_prompt)
                            .setButtonText(R.string.i_know)
                            .build()
                            .show()
                    }
                    it.isEnabled = true
                }
            }
        }
    }

    /**
     * Only the user cards go; a set square keeps the count at 1.
     */
    fun clear() {
        dynamicExploreList.clear()
        notifyDataSetChanged()
    }

    /**
     * recommendData is replaced unconditionally, and the list is then cleared, swapped in place or
     * inserted, depending on whether the entry is already shown.
     */
    fun addRecommend(data: MeetEnterData.Data?) {
        recommendData = data
        val list = recommendData?.list
        if (list.isNullOrEmpty()) {
            // The count is captured before clearing, so a removal is notified only if the entry
            // was actually counted; with an empty user list nothing is notified.
            val oldCount = itemCount
            recommendList.clear()
            if (itemCount != oldCount) {
                notifyItemRemoved(recommendPos)
                notifyItemRangeChanged(recommendPos, itemCount - recommendPos)
            }
        } else {
            // If the entry is already visible at recommendPos, its contents are replaced and only
            // that row is refreshed.
            if (recommendList.isNotEmpty() && getItemViewType(recommendPos) == 1) {
                recommendList.clear()
                recommendList.addAll(list)
                notifyItemChanged(recommendPos)
            } else {
                // With recommendPos 1 and a count of 0 the new entries are not added, though
                // recommendData has already been replaced.
                if (itemCount >= recommendPos) {
                    val oldCount = itemCount
                    recommendList.addAll(list)
                    // With an empty user list the count does not change and nothing is notified.
                    // The entry appears later, when addAll's inserted range covers it.
                    if (itemCount != oldCount) {
                        notifyItemInserted(recommendPos)
                        notifyItemRangeChanged(recommendPos, itemCount - recommendPos)
                    }
                }
            }
        }
    }

    /**
     * Filtering uses contains, so UserInfo equality decides duplicates; repeats inside the
     * incoming list itself are kept, since only the existing list is checked.
     */
    fun addAll(list: ArrayList<NewUserList.UserInfo>) {
        val temp = ArrayList<NewUserList.UserInfo>()
        list.forEach {
            if (!dynamicExploreList.contains(it)) {
                temp.add(it)
            }
        }
        val oldCount = itemCount
        dynamicExploreList.addAll(temp)
        // Example: a square, no users and a loaded recommend give an oldCount of 1. Adding 10
        // users raises the count to 12, so 11 rows are inserted from position 1, including the
        // recommend entry.
        notifyItemRangeInserted(oldCount, itemCount - oldCount)
    }

    /**
     * getItemViewType(squarePos) is 2 whenever squareData is non-null. The branches replace,
     * remove or insert the square and keep recommendPos at 1 with a square or 0 without; when both
     * old and new data are null, only recommendPos is reset to 0.
     */
    fun setSquareData(data: SquareData.Data?) {
        if (squareData != null && getItemViewType(squarePos) == 2 && data != null) {
            // 有广场但是没有入口更新为数据
            squareData = data
            recommendPos = 1
            notifyItemChanged(squarePos)
        } else if (squareData != null && getItemViewType(squarePos) == 2 && data == null) {
            // 有广场但是没有数据，更新为没有入口
            squareData = null
            recommendPos = 0
            // After the square is removed, the remaining rows shift up one, so they are all
            // rebound to refresh indices and corner radii.
            notifyItemRangeRemoved(squarePos, 1)
            notifyItemRangeChanged(squarePos, itemCount - squarePos)
        } else if (squareData == null && data != null) {
            // 没有广场且有入口，增加入口并更新数据
            squareData = data
            recommendPos = 1
            // Every existing row moves down one, so all rows from 0 are rebound.
            notifyItemInserted(squarePos)
            notifyItemRangeChanged(squarePos, itemCount - squarePos)
        } else {
            // 其他
            recommendPos = 0
        }
    }
}
