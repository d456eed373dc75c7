/*
 * Shows a paged, pull-to-refresh list of favourite users fetched from "user/info". When the first
 * page comes back empty, it shows a list of recommended users instead. Load-status changes from
 * the list call getDataFromServer, and the shared page counter picks which page is requested. An
 * empty first page chains into getRecommend, which fills the separate recommends list. FavAdapter
 * picks its row kinds and counts only from the sizes of datas and recommends, so every change to
 * either list is followed by a notify call.
 */
package com.solrorel.vshow.modules.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.FavList
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager
import com.solrorel.vshow.modules.dynamic.ExploreViewHolder
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.activity_recyclerview.*

class FavFragment : BaseFragment() {

    // One-based page number of the favourites request in flight or last completed. Refresh,
    // load-more and the failure rollback in getDataFromServer all change it.
    private var page = 1
    // Favourite users gathered across pages. It is cleared only when a page-1 request succeeds, so
    // a failed refresh keeps the old rows on screen.
    private val datas = ArrayList<User>()
    // Filled only by getRecommend. Nothing here clears it when favourites later arrive. The
    // adapter ignores it whenever datas is non-empty.
    private val recommends = ArrayList<NewUserList.UserInfo>()
    private lateinit var favAdapter: FavAdapter
    private lateinit var exploreItemAttributes: OtherUtil.GridViewItemAttributes

    override val layoutId: Int get() {
        return R.layout.activity_recyclerview
    }

    // Only scrolls to the top. The listener passed to setFastScrollToTopCompleteListener in
    // initView then resets to page 1 and fetches again.
    override fun onLazyLoad() {
        recyclerView.fastScrollToTop()
    }

    override fun initView() {
        exploreItemAttributes = OtherUtil.calcGridViewItemAttributes(ScreenUtil.screenWidth - ScreenUtil.dp2px(4), ScreenUtil.dp2px(174), ScreenUtil.dp2px(2), 2)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.isFocusableInTouchMode = false
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Refresh restarts at page 1. Load-more increments page before the request, and
        // getDataFromServer undoes that increment if the request fails.
        recyclerView.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                page ++
                getDataFromServer()
            }
        }
        recyclerView.setFastScrollToTopCompleteListener {
            page = 1
            recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            getDataFromServer()
        }
        favAdapter = FavAdapter()
        recyclerView.setAdapter(favAdapter)
    }

    // Requests the current page and merges it into datas. For example, page 1 returning 3 users
    // clears datas, adds the 3 users and leaves the status NORMAL. Page 2 returning nothing sets
    // NO_MORE_DATA. Page 1 returning nothing empties the list and asks for recommendations.
    private fun getDataFromServer() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("fav_list"))
                .addParam("page", page)
                .start(FavList::class.java) {
                    var loadStatus = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (page == 1) {
                            datas.clear()
                        }
                        val favList = it.favList
                        if (null == favList || favList.isEmpty()) {
                            if (page == 1) {
                                favAdapter.notifyDataSetChanged()
                                // The NORMAL status set at the end of this callback is later
                                // replaced by whatever status getRecommend's own callback sets.
                                getRecommend()
                            } else {
                                loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                                favAdapter.notifyDataSetChanged()
                            }
                        } else {
                            datas.addAll(favList)
                            favAdapter.notifyDataSetChanged()
                        }
                    } else {
                        // Rolls back the load-more increment so the next attempt retries the same
                        // page. For example, a failed page 3 leaves page at 2, and the next
                        // load-more asks for 3 again. A failed page 1 stays at 1.
                        if (page > 1) {
                            page --
                        }
                        loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    }
                    recyclerView.setLoadStatus(loadStatus)
                }
    }

    // Fetches up to 10 recommended users and replaces recommends only on success. An empty result
    // sets NO_MORE_DATA and leaves both lists empty, so the adapter shows zero rows. A failure
    // keeps the previous recommendations.
    private fun getRecommend() {
        post(this, "dynamic/recommend")
                .addParam("need_photo", "0")
                .addParam("limit", "10")
                .start(NewUserList::class.java) {
                    var loadStatus = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        recommends.clear()
                        val data = it.data
                        if (null == data || data.isEmpty()) {
                            loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            recommends.addAll(data)
                        }
                        favAdapter.notifyDataSetChanged()
                    } else {
                        loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    }
                    recyclerView.setLoadStatus(loadStatus)
                }
    }

    // Header row shown at position 0 above the recommendations. It binds no data.
    private inner class FavEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    private inner class FavViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemFavAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemFavNickname)
        val genderView: GenderView = itemView.findViewById(R.id.itemFavGender)
        val area: TextView = itemView.findViewById(R.id.itemFavArea)
        val sign: TextView = itemView.findViewById(R.id.itemFavSign)
    }

    inner class FavAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Created once when initView builds the adapter, from the fragment's activity at that
         * time.
         */
        private val inflater = LayoutInflater.from(activity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types come from getItemViewType. Type 0 is the empty-favourites header, type 1
            // is a recommended user and type 2 is a favourite user.
            return when(viewType) {
                0 -> {
                    FavEmptyViewHolder(inflater.inflate(R.layout.item_fav_empty, parent, false))
                }
                1 -> {
                    CommentUserViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_near, parent, false))
                }
                else -> {
                    FavViewHolder(inflater.inflate(R.layout.item_fav, parent, false))
                }
            }
        }

        override fun getItemCount(): Int {
            // For example, with datas empty and 10 recommends there are 11 rows (a header plus 10
            // users). With 5 favourites there are 5 rows. With both lists empty there are 0 rows,
            // so no header appears.
            return if (datas.isEmpty() && recommends.isNotEmpty()) recommends.size+1 else datas.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FavViewHolder) {
                PressEffectUtil.addPressEffect(holder.avatar)
                // Favourite mode has no header row, so the position indexes datas directly.
                val user = datas[position]
                ImageLoader.displayImage(activity!!, user.avatar, holder.avatar, 168, 168)
                holder.nickname.text = user.nickname
                // Joins the gender word, the age and the country display name with dots. A gender
                // of 2 gives the female string, and any other value gives the male string.
                holder.area.text = "${getString(if (user.gender == 2) R.string.sex_female else R.string.sex_male)}.${user.age}.${LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(user.country))}"
                holder.sign.text = user.sign
                holder.genderView.setGenderAngAge(user.gender, user.age)
                holder.avatar.onClick {
                    HomePageActivity.to(activity!!, user.uid)
                }
                holder.itemView.onClick {
                    ChatActivity.to(activity!!, user.uid, user.avatar, user.nickname)
                }
            } else if (holder is CommentUserViewHolder) {
                // Subtracts one because position 0 is the header row.
                val info = recommends[position-1]
                PressEffectUtil.addPressEffect(holder.itemNearAvatar, holder.itemNearFav, holder.itemNearPhotoOne, holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
                ImageLoader.displayImage(activity!!, info.avatar, holder.itemNearAvatar, 168, 168)
                holder.itemNearNickname.text = info.nickname
                holder.itemNearOldNickname.visibility = View.GONE
                holder.itemNearOnline.visibility = if (info.is_online == 1) View.VISIBLE else View.GONE
                holder.itemNearOnlineView.visibility = if (info.is_online == 1) View.VISIBLE else View.GONE
                // Appends "·constellation" only when a constellation is present. For example, age
                // 24 with "Leo" shows "24·Leo", and with no constellation it shows "24".
                holder.itemNearAge.text = "${info.age}${if(info.detailData.constellation.isNotEmpty()) "·${info.detailData.constellation}" else ""}"
                if (info.detailData.job.isNotEmpty()) {
                    holder.itemNearJob.text = info.detailData.job
                    // Shrink the job label once laid out if it does not fit beside age and online status
                    holder.itemNearJob.postDelayed(
                            {
                                // The holder may have been rebound to another user during the 400
                                // ms delay, so the callback stops unless the same info object
                                // still sits at the holder's position. A holder with no position
                                // gives index -2, which getOrNull turns into null, so that
                                // callback stops too.
                                if (recommends.getOrNull(holder.adapterPosition - 1) !== info) return@postDelayed
                                val jobWidthHasPadding = holder.itemNearJob.paint.measureText(info.detailData.job) + ScreenUtil.dp2px(16)
                                val ageWidthHasPadding = holder.itemNearAge.paint.measureText(holder.itemNearAge.text.toString()) + ScreenUtil.dp2px(16)
                                val onlineWidthHasPadding = holder.itemNearOnlineView.paint.measureText(activity!!.getString(R.string.online)) + ScreenUtil.dp2px(16)
                                // Room left for the job label after the age label, the online
                                // label (only if online) and a 40 dp margin. For example, a 600 px
                                // row with age 100 px, online 120 px and a 120 px margin leaves
                                // 260 px. A job label needing 300 px is then fixed at 260 px.
                                val canUseWidth = holder.itemNearBaseInfoLayout.width - ageWidthHasPadding - (if (info.is_online == 1) onlineWidthHasPadding else 0f) - ScreenUtil.dp2px(40)
                                if (canUseWidth < jobWidthHasPadding) {
                                    holder.itemNearJob.setWidth(canUseWidth.toInt())
                                } else {
                                    // TextView.setWidth pins both the minimum and maximum width.
                                    // On a reused holder these two calls undo a width fixed by an
                                    // earlier binding, so the label can size to its text again.
                                    holder.itemNearJob.setMinWidth(0)
                                    holder.itemNearJob.setMaxWidth(Int.MAX_VALUE)
                                }
                                // Shown only after measuring, so it appears at its final width.
                                // Until then it keeps whatever visibility the reused view already
                                // had.
                                holder.itemNearJob.visibility = View.VISIBLE
                            }, 400)
                } else {
                    holder.itemNearJob.visibility = View.GONE
                }
                // Distance shows only when ChannelLibrary.isAbroad is false and the server sent a
                // non-empty distance text.
                holder.itemNearDistance.visibility = if (!ChannelLibrary.isAbroad && info.distance_text.isNotEmpty()) View.VISIBLE else View.GONE
                holder.itemNearDistance.text = info.distance_text
                // For "CN" with a city, shows "province·city", or just the city when the province
                // is empty or equals the city. Every other case shows the country's display name.
                holder.itemNearArea.text = if (info.country == "CN" && info.detailData.city.isNotEmpty()) "${if(info.detailData.province.isNotEmpty() && info.detailData.province != info.detailData.city) "${info.detailData.province}·" else ""}${info.detailData.city}" else LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(info.country))
                // The icon is driven by isFirstChat. A value of 0 picks one icon and any other
                // value picks the private-chat icon.
                holder.itemNearFav.setImageResource(if (info.isFirstChat == 0) R.drawable.ic_dashan_shouye else R.drawable.ic_siliao_shouye)
                holder.itemView.onClick {
                    HomePageActivity.to(activity!!, info.uid)
                }
                holder.itemNearAvatar.onClick {
                    HomePageActivity.to(activity!!, info.uid)
                }
                holder.itemNearFav.onClick {
                    // A value of 1 opens the chat directly. Otherwise chatUp runs, and on success
                    // the icon changes only if this holder still shows the same user. isFirstChat
                    // is set to 1 either way, so later bindings pick the chat icon and the chat
                    // branch.
                    if (info.isFirstChat == 1) {
                        ChatActivity.to(activity!!, info.uid, info.avatar, info.nickname)
                    } else {
                        ChatUpManager.getInstance().chatUp(activity!! as RootActivity, info.uid, info.avatar, info.nickname) {
                            if (it) {
                                if (recommends.getOrNull(holder.adapterPosition - 1) === info) {
                                    holder.itemNearFav.setImageResource(R.drawable.ic_siliao_shouye)
                                }
                                info.isFirstChat = 1
                            }
                        }
                    }
                }
                holder.itemNearPhotoOne.onClick {
                    HomePageActivity.to(activity!!, info.uid, 0)
                }
                holder.itemNearPhotoTwo.onClick {
                    HomePageActivity.to(activity!!, info.uid, 0)
                }
                holder.itemNearPhotoThird.onClick {
                    HomePageActivity.to(activity!!, info.uid, 0)
                }
                // The photo strip is hidden for every recommended row.
                holder.itemNearPhotoLayout.visibility = View.GONE
                holder.itemView.onClick {
                    HomePageActivity.to(activity!!, info.uid)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Recommendation mode applies only while datas is empty and recommends is not. In that
            // mode, position 0 is the header and every later row is a recommendation.
            return if (datas.isEmpty() && recommends.isNotEmpty()){
                if (position == 0) {
                    0
                } else {
                    1
                }
            } else {
                2
            }
        }

        /**
         * Removes the press effects that onBindViewHolder added, so they do not pile up when the
         * same views are bound again.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is FavViewHolder) {
                PressEffectUtil.removePressEffect(holder.avatar)
            }
            if (holder is ExploreViewHolder) {
                PressEffectUtil.removePressEffect(holder.itemView, holder.itemExploreStatus)
            }
            if (holder is CommentUserViewHolder) {
                PressEffectUtil.removePressEffect(holder.itemNearAvatar, holder.itemNearFav, holder.itemNearPhotoOne, holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
            }
            super.onViewRecycled(holder)
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            if (holder is ExploreViewHolder) {
                if (holder.hasVideo()) {
                    holder.stopPlayVideo()
                }
            }
            super.onViewDetachedFromWindow(holder)
        }
    }
}
