/*
 * Feeds a RecyclerView with one of two layouts. In feed mode it shows an optional square header at
 * position 0, then rows from dynamicList drawn as video or date cards by data_type, with a
 * horizontal recommend row at recommendPos. In nearby-user mode, which applies whenever
 * recommendUserList has entries, it shows a placeholder row followed by one user card per entry.
 * getItemCount, getItemViewType and the bind code turn adapter positions into dynamicList indexes
 * by subtracting one for the header and one more past the recommend row; updateDynamic and
 * removeData add them back before notifying. Mutators change the lists first and notify
 * afterwards, so counts read during notification already reflect the change.
 */
package com.solrorel.vshow.modules.dynamic

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.SearchUserList
import com.solrorel.vshow.model.SquareData
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.party.DateViewHolder
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RoundImageView

/**
 * activity is used to inflate rows, load images, read strings and open HomePageActivity.
 */
class DynamicAdapter(val activity: RootActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val dynamicList = ArrayList<Dynamic>()
    private val recommendList = ArrayList<User>()
    /**
     * When non-empty, this list switches every row to nearby-user mode: position 0 is the
     * placeholder and position n shows entry n-1, whatever the feed lists hold.
     */
    private val recommendUserList = ArrayList<SearchUserList.UserInfo>()
    /**
     * Used only by removeData, to post a delayed rebind.
     */
    private var handle = Handler()
    /**
     * Non-null means a square header occupies position 0 in feed mode.
     */
    private var squareData: SquareData.Data? = null
    /**
     * Adapter position of the recommend row: 3 without a header, 4 with one, so the row follows
     * three feed items either way; setSquareData keeps it in step with squareData.
     */
    private var recommendPos = 3
    /**
     * Never reassigned here, matching the position == 0 header check in getItemViewType.
     */
    private var squarePos = 0

    /**
     * The else branch builds a DateViewHolder for TYPE_DATE and any other unlisted type;
     * DynamicViewHolder is handed the parent cast to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_RECOMMEND -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.layout_recommend, parent, false)
                RecommendViewHolder(view)
            }
            TYPE_SQUARE -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.layout_square_enter, parent, false)
                SquareViewHolder(view)
            }
            TYPE_VIDEO -> {
                DynamicViewHolder(activity, parent as RecyclerView, LayoutInflater.from(activity).inflate(R.layout.item_dynamic, parent, false))
            }
            TYPE_NEAR -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.item_near, parent, false)
                CommentUserViewHolder(view)
            }
            TYPE_USER_FAV -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.item_fav_empty, parent, false)
                FavEmptyViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.item_date, parent, false)
                DateViewHolder(activity, view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Index into dynamicList, skipping the square header and the recommend row
        val feedPos = when {
            // Example with a header (recommendPos 4): positions 1–3 map to feed 0–2, position 4 is
            // the recommend row, and position 5 maps to feed 3 through position - 2.
            recommendList.isNotEmpty() && position >= recommendPos -> {
                if (squareData != null) position - 2 else position - 1
            }
            squareData != null -> position - 1

            else -> position
        }

        // Nearby-user mode overrides every feed type, so feedPos goes unused here.
        return if (recommendUserList.isNotEmpty()) {
            when {
                position == 0 -> TYPE_USER_FAV
                else -> TYPE_NEAR
            }
        } else {
            when {
                squareData != null && position == 0 -> TYPE_SQUARE
                recommendList.isNotEmpty() && position == recommendPos -> TYPE_RECOMMEND
                // dynamicList is indexed only after the header and recommend checks fail, so those
                // positions never read the list; any data_type other than "1" is drawn as a date
                // card.
                dynamicList[feedPos].data_type == "1" -> TYPE_VIDEO
                else -> TYPE_DATE
            }
        }
    }

    /**
     * With an empty feed, one extra row is counted for the header or for the placeholder ahead of
     * nearby users; with neither, the count is zero.
     */
    override fun getItemCount(): Int {
        return if (dynamicList.isEmpty()) {
            if (squareData == null && recommendUserList.isEmpty()) recommendUserList.size else recommendUserList.size + 1
        } else {
            when {
                // The recommend row is counted only once the feed holds at least recommendPos
                // posts. Example: no header, three posts and recommended users give 3 + 1 = 4
                // rows, the row last at position 3; with a header four posts are needed, giving 4
                // + 2 = 6.
                dynamicList.size >= recommendPos && recommendList.isNotEmpty() -> if (squareData != null) dynamicList.size + 2 else dynamicList.size + 1
                squareData != null -> dynamicList.size + 1
                else -> dynamicList.size
            }
        }
    }

    /**
     * Dispatches on holder class, not view type; FavEmptyViewHolder has no branch and binds
     * nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DynamicViewHolder) {
            // Press effects are added on every bind and removed again in onViewRecycled.
            PressEffectUtil.addPressEffect(
                    holder.avatar,
                    holder.itemDynamicFollow,
                    holder.itemDynamicVideo,
                    holder.itemDynamicLikeText,
                    holder.itemDynamicCommentText,
                    holder.itemDynamicTranslate,
                    holder.itemDynamicMore
            )

            // Must stay identical to the translation in getItemViewType, or a row would be bound
            // to a different post than its type was chosen from.
            val feedPos = when {
                recommendList.isNotEmpty() && position >= recommendPos -> {
                    if (squareData != null) position - 2 else position - 1
                }
                squareData != null -> position - 1

                else -> position
            }

            holder.setData(dynamicList[feedPos])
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

            val feedPos = when {
                recommendList.isNotEmpty() && position >= recommendPos -> {
                    if (squareData != null) position - 2 else position - 1
                }
                squareData != null -> position - 1

                else -> position
            }

            holder.setData(dynamicList[feedPos])
        } else if (holder is RecommendViewHolder) {
            // A fresh RecommendAdapter is built on every bind around the shared recommendList.
            val adapter = RecommendAdapter(activity, recommendList)
            holder.recommendRecycler.adapter = adapter
            // When the inner list empties, recommendList is cleared so getItemCount stops counting
            // the row, then the position captured at bind time is reported removed and all rows
            // after it rebound.
            adapter.setEmptyCallback {
                recommendList.clear()
                notifyItemRemoved(position)
                notifyItemRangeChanged(position, itemCount - position)
            }
        } else if (holder is SquareViewHolder) {
            squareData?.let {
                holder.squareIntro.text = it.intro
                holder.squareNumber.text = it.title
                // Up to three member avatars are shown at 24 dp; three or more entries use only
                // the first three, and an empty list hides the avatar strip.
                if (it.list.isEmpty()) {
                    holder.squareAvatarLayout.visibility = View.GONE
                } else {
                    holder.squareAvatarLayout.visibility = View.VISIBLE
                    when (it.list.size) {
                        1 -> {
                            holder.squareAvatarOne.visibility = View.VISIBLE
                            holder.squareAvatarTwo.visibility = View.GONE
                            holder.squareAvatarThree.visibility = View.GONE
                            ImageLoader.displayImage(activity, it.list[0].avatar, holder.squareAvatarOne, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                        }
                        2 -> {
                            holder.squareAvatarOne.visibility = View.VISIBLE
                            holder.squareAvatarTwo.visibility = View.VISIBLE
                            holder.squareAvatarThree.visibility = View.GONE
                            ImageLoader.displayImage(activity, it.list[0].avatar, holder.squareAvatarOne, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            ImageLoader.displayImage(activity, it.list[1].avatar, holder.squareAvatarTwo, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                        }
                        else -> {
                            holder.squareAvatarOne.visibility = View.VISIBLE
                            holder.squareAvatarTwo.visibility = View.VISIBLE
                            holder.squareAvatarThree.visibility = View.VISIBLE
                            ImageLoader.displayImage(activity, it.list[0].avatar, holder.squareAvatarOne, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            ImageLoader.displayImage(activity, it.list[1].avatar, holder.squareAvatarTwo, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            ImageLoader.displayImage(activity, it.list[2].avatar, holder.squareAvatarThree, ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                        }
                    }

                }
            }

        } else if (holder is CommentUserViewHolder) {
            // Minus one because position 0 is the placeholder row in nearby-user mode.
            val user = recommendUserList[position - 1]
            PressEffectUtil.addPressEffect(
                    holder.itemNearAvatar,
                    holder.itemNearFav,
                    holder.itemNearPhotoOne,
                    holder.itemNearPhotoTwo,
                    holder.itemNearPhotoThird
            )
            ImageLoader.displayImage(activity, user.avatar, holder.itemNearAvatar, 168, 168)
            holder.itemNearNickname.text = user.nickname
            holder.itemNearOldNickname.visibility = View.GONE
            holder.itemNearOnline.visibility = if (user.is_online == 1) View.VISIBLE else View.GONE
            holder.itemNearOnlineView.visibility = if (user.is_online == 1) View.VISIBLE else View.GONE
            // Example: age 25 with constellation Leo reads "25·Leo"; without a constellation just
            // "25".
            holder.itemNearAge.text = "${user.age}${if (user.detailData.constellation.isNotEmpty()) "·" + user.detailData.constellation else ""}"
            // The tag marks which user this holder last bound, so the delayed runnable can detect
            // a rebind to someone else and do nothing.
            holder.itemNearJob.tag = user
            if (user.detailData.job.isNotEmpty()) {
                holder.itemNearJob.text = user.detailData.job
                // The widths are read inside a runnable posted 400 ms later rather than at bind
                // time, and the chip is set VISIBLE only there.
                holder.itemNearJob.postDelayed({
                    if (holder.itemNearJob.tag !== user) return@postDelayed
                    // Each chip's width is its text width plus 16 dp. The job chip is narrowed to
                    // whatever the age chip, the online chip (if shown) and 40 dp leave, and it is
                    // otherwise left at its natural width.
                    val jobPx = holder.itemNearJob.paint.measureText(user.detailData.job) + ScreenUtil.dp2px(16)
                    val agePx = holder.itemNearAge.paint.measureText(holder.itemNearAge.text.toString()) + ScreenUtil.dp2px(16)
                    val onlinePx = holder.itemNearOnlineView.paint.measureText(activity.getString(R.string.online)) + ScreenUtil.dp2px(16)
                    // Example at 3 px per dp: a 600 px layout minus a 120 px age chip, a 110 px
                    // online chip and 40 dp (120 px) leaves 250 px; a 300 px job chip is cut to
                    // 250, a 200 px one keeps its natural width.
                    val remainsPx = holder.itemNearBaseInfoLayout.width - agePx - (if (user.is_online == 1) onlinePx else 0f) - ScreenUtil.dp2px(40)
                    if (remainsPx < jobPx) {
                        holder.itemNearJob.width = remainsPx.toInt()
                    } else {
                        // TextView.setWidth fixes both min and max width, so these resets undo a
                        // clamp left by an earlier bind.
                        holder.itemNearJob.minWidth = 0
                        holder.itemNearJob.maxWidth = Int.MAX_VALUE
                    }
                    holder.itemNearJob.visibility = View.VISIBLE
                }, 400)

            } else {
                holder.itemNearJob.visibility = View.GONE
            }
            // Distance is hidden on the abroad channel or when no distance text was given.
            holder.itemNearDistance.visibility = if (ChannelLibrary.isAbroad() || user.distance_text.isEmpty()) View.GONE else View.VISIBLE
            holder.itemNearDistance.text = user.distance_text
            // CN users with a city show "province·city", dropping the province when empty or equal
            // to the city ("Beijing", not "Beijing·Beijing"); everyone else shows the country's
            // display name.
            holder.itemNearArea.text = if (user.country == "CN" && user.detailData.city.isNotEmpty()) {
                val province = if (user.detailData.province.isNotEmpty() && user.detailData.province != user.detailData.city) user.detailData.province + "·" else ""
                province + user.detailData.city
            } else {
                LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(user.country))
            }
            holder.itemNearFav.setImageResource(if (user.isFirstChat == 0) R.drawable.ic_dashan_shouye else R.drawable.ic_siliao_shouye)
            holder.itemView.onClick {
                HomePageActivity.to(activity, user.uid)
            }
            holder.itemNearAvatar.onClick {
                HomePageActivity.to(activity, user.uid)
            }
            holder.itemNearFav.onClick(FavClickListener(this, user, holder))
            holder.itemNearPhotoOne.onClick {
                HomePageActivity.to(activity, user.uid, 0)
            }
            holder.itemNearPhotoTwo.onClick {
                HomePageActivity.to(activity, user.uid, 0)
            }
            holder.itemNearPhotoThird.onClick {
                HomePageActivity.to(activity, user.uid, 0)
            }
            holder.itemNearPhotoLayout.visibility = View.GONE
            holder.itemView.onClick {
                HomePageActivity.to(activity, user.uid)
            }
        }
    }

    /**
     * Stops the post's video, when it has one, and its audio as soon as the row leaves the screen.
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

    /**
     * RoundImageView children of the photo containers go back through ImageViewPool.releaseView
     * before the containers are emptied, and the press effects from onBindViewHolder are removed,
     * so a reused holder starts without them.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is DynamicViewHolder) {
            for (i in 0 until holder.itemDynamicPhoto.childCount) {
                val view = holder.itemDynamicPhoto.getChildAt(i)
                if (view is RoundImageView) {
                    ImageViewPool.releaseView(view)
                }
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
                val view = holder.itemDatePhoto.getChildAt(i)
                if (view is RoundImageView) {
                    ImageViewPool.releaseView(view)
                }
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
        } else if (holder is CommentUserViewHolder) {
            PressEffectUtil.removePressEffect(
                    holder.itemNearAvatar,
                    holder.itemNearFav,
                    holder.itemNearPhotoOne,
                    holder.itemNearPhotoTwo,
                    holder.itemNearPhotoThird
            )
        }
        super.onViewRecycled(holder)
    }

    /**
     * Keeps squareData and recommendList, so afterwards the count is 1 if a header is held,
     * otherwise 0.
     */
    fun clear() {
        recommendUserList.clear()
        dynamicList.clear()
        notifyDataSetChanged()
    }

    /**
     * A recommend row already on screen is removed and reported first; if the list is non-empty
     * but the row isn't shown yet, the old users stay and the new ones are appended after them.
     */
    fun addRecommend(list: ArrayList<User>) {
        if (recommendList.isNotEmpty() && getItemViewType(recommendPos) == TYPE_RECOMMEND) {
            recommendList.clear()
            notifyItemRemoved(recommendPos)
            notifyItemRangeChanged(recommendPos, itemCount - recommendPos)
        }
        recommendList.addAll(list)
        if (recommendList.isNotEmpty()) {
            // The insert is reported only when rows reach past recommendPos. Example: no header
            // and three posts give itemCount 4 > 3, so position 3 is announced.
            if (itemCount > recommendPos) {
                notifyItemInserted(recommendPos)
                notifyItemRangeChanged(recommendPos, itemCount - recommendPos)
            }
        }
    }

    /**
     * Any non-empty list switches to nearby-user mode and every row type can change, hence the
     * full refresh.
     */
    fun setRecommendUsers(list: ArrayList<SearchUserList.UserInfo>) {
        recommendUserList.clear()
        recommendUserList.addAll(list)

        notifyDataSetChanged()
    }

    /**
     * start is the count before adding, so the reported range also covers the recommend row when
     * this batch first reaches recommendPos. Example: two posts, no header, users to recommend: 2
     * rows before, 7 posts and 8 rows after, so 6 rows from position 2.
     */
    fun addAll(list: ArrayList<Dynamic>) {
        val start = itemCount
        dynamicList.addAll(list)
        notifyItemRangeInserted(start, itemCount - start)
    }

    /**
     * Prepending shifts every feed row and which post sits beside the recommend row, hence the
     * full refresh.
     */
    fun addNewDynamic(dynamic: Dynamic) {
        this.dynamicList.add(0, dynamic)
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself; changes made through it are not reported to the
     * RecyclerView.
     */
    fun getAll(): ArrayList<Dynamic> {
        return dynamicList
    }

    /**
     * pos is a dynamicList index; an out-of-range pos skips the replacement but still reaches the
     * notify. It maps to an adapter position by adding one for a header and one for the recommend
     * row when pos >= recommendPos: with no header and a recommend row, index 3 becomes position
     * 4.
     */
    fun updateDynamic(pos: Int, dynamic: Dynamic) {
        if (dynamicList.isNotEmpty() && dynamicList.size > pos) {
            dynamicList[pos] = dynamic
        }

        val realPos = if (squareData != null) {
            if (recommendList.isNotEmpty() && pos >= recommendPos) {
                pos + 2
            } else {
                pos + 1
            }
        } else {
            if (recommendList.isNotEmpty() && pos >= recommendPos) {
                pos + 1
            } else {
                pos
            }
        }

        notifyItemChanged(realPos)
    }

    /**
     * Out-of-range indexes are ignored. The index maps to an adapter position as in updateDynamic;
     * rows from there onward are rebound, and one second later that position is rebound once more
     * through handle.
     */
    fun removeData(receivePos: Int) {
        if (dynamicList.isEmpty() || dynamicList.size <= receivePos) return
        dynamicList.removeAt(receivePos)
        val pos = if (squareData != null) {
            if (recommendList.isNotEmpty() && receivePos >= recommendPos) {
                receivePos + 2
            } else {
                receivePos + 1
            }
        } else {
            if (recommendList.isNotEmpty() && receivePos >= recommendPos) {
                receivePos + 1
            } else {
                receivePos
            }
        }

        notifyItemRangeRemoved(pos, 1)
        notifyItemRangeChanged(pos, itemCount - pos)
        handle.postDelayed({
            notifyItemChanged(pos)
        }, 1000)
    }

    /**
     * Replaces a shown header in place, removes a shown header when data is null, inserts one when
     * none is held, or otherwise only stores state. recommendPos becomes 4 while a header is held
     * and 3 once dropped, set before each notify call so the counts it triggers agree.
     */
    fun setSquareData(data: SquareData.Data?) {
        // getItemViewType(squarePos) returns TYPE_SQUARE for a held header unless
        // recommendUserList is non-empty, so the first two branches apply only in feed mode.
        if (squareData != null && getItemViewType(squarePos) == TYPE_SQUARE && data != null) {
            squareData = data
            recommendPos = 4
            notifyItemChanged(squarePos)
        } else if ((squareData != null && getItemViewType(squarePos) == TYPE_SQUARE && data == null)) {
            squareData = null
            recommendPos = 3
            notifyItemRangeRemoved(squarePos, 1)
            notifyItemRangeChanged(squarePos, itemCount - squarePos)
        } else if (squareData == null && data != null) {
            squareData = data
            recommendPos = 4
            notifyItemInserted(squarePos)
            notifyItemRangeChanged(squarePos, itemCount - squarePos)
        } else {
            // No square row is shown here. New data is kept, and recommendPos follows whether a
            // square header is held.
            if (data != null) squareData = data
            recommendPos = if (squareData != null) 4 else 3
        }
    }

    /**
     * Layout manager and decoration are set once per holder in init, so rebinding only swaps the
     * adapter and decorations don't pile up.
     */
    inner class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recommendRecycler = itemView.findViewById<RecyclerView>(R.id.recommendRecycler)

        init {
            recommendRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            recommendRecycler.addItemDecoration(RecommendItemDecoration())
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
            // The click listener is attached once per holder here rather than on each bind.
            itemView.onClick(SquareClickListener(this))
        }
    }

    /**
     * Placeholder row at position 0 in nearby-user mode; nothing is bound to it.
     */
    private inner class FavEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private companion object {
        const val TYPE_VIDEO = 0
        const val TYPE_RECOMMEND = 1
        const val TYPE_SQUARE = 2
        const val TYPE_NEAR = 3
        const val TYPE_USER_FAV = 4
        const val TYPE_DATE = 5
    }
}
