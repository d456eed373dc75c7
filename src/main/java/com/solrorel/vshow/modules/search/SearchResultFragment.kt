/*
 * Shows a searchable list of users and falls back to recommended users when a search finds
 * nothing. setKeyWords starts a search at page 1, and scrolling to the end of the list requests
 * the next page. Each response updates the shared lists datas and recommends and then refreshes
 * ResultAdapter. The adapter always puts a header row at position 0, followed by either the search
 * results or the recommendations. initView must run before setKeyWords, because the search needs
 * both the view and the adapter.
 */
package com.solrorel.vshow.modules.search

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.SearchUserList
import com.solrorel.vshow.model.SearchUserList.UserInfo
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.fragment_search_result.view.*

class SearchResultFragment : BaseFragment() {
    // Set to true by the first search and never reset here; once true, the header hides the
    // history block and may show the empty notice.
    private var searchFlag = false
    // One-based page number. Load-more increments it before the request, and a failed response
    // decrements it again.
    private var page = 1
    // Counter that each request captures when it starts; a response whose captured id no longer
    // equals this value is ignored.
    private var searchRequestId = 0
    private var keyword = ""
    // Search results across all loaded pages; items already present are skipped when a page is
    // appended.
    private val datas = ArrayList<UserInfo>()
    // Recommended users, shown instead of datas whenever datas is empty.
    private val recommends = ArrayList<UserInfo>()
    private lateinit var addressDrawable: Drawable
    private lateinit var resultAdapter: ResultAdapter

    override fun initView() {
        addressDrawable = activity!!.resources.getDrawable(R.drawable.icon_dingwei_s)
        addressDrawable.setBounds(0, 0, addressDrawable.intrinsicWidth, addressDrawable.intrinsicHeight)
        view!!.searchResultList.layoutManager = LinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false)
        view!!.searchResultList.isFocusableInTouchMode = false
        view!!.searchResultList.isFocusable = false
        (view!!.searchResultList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        view!!.searchResultList.setEnablePullToRefresh(false)
        // Load-more raises page first; on failure getDataFromServer lowers it again, so the same
        // page is retried next time.
        view!!.searchResultList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }
        resultAdapter = ResultAdapter()
        view!!.searchResultList.adapter = resultAdapter
        // Loads recommendations after a short delay; init=true makes the response also open the
        // keyboard in SearchActivity.
        view!!.searchResultList.postDelayed({
            getRecommend(true)
        }, 400)
    }

    // An empty keyword only shows a toast and sends no request. Otherwise load-more is turned back
    // on, since getRecommend turns it off, and the search restarts from page 1.
    fun setKeyWords(keyword: String) {
        this.keyword = keyword
        if (this.keyword.isEmpty()) {
            ToastUtils.showToast(R.string.input_id_nickname)
        } else {
            view!!.searchResultList.setEnableLoadMore(true)
            page = 1
            getDataFromServer()
        }
    }

    override val layoutId: Int get() {
        return R.layout.fragment_search_result
    }

    private fun getDataFromServer() {
        searchFlag = true
        // The blocking loading popup appears only for the first page; later pages rely on the
        // list's load status.
        if (page == 1) {
            PopLoading.show(context!!)
        }
        // The page is captured here because load-more can change the field before the response
        // arrives.
        val requestPage = page
        val requestId = ++searchRequestId
        post("search/user")
                .addParam("keyword", keyword)
                .addParam("page", page)
                .start(SearchUserList::class.java) {
                    // Drops stale responses. For example, if the search for "a" (id 1) is still
                    // pending when "ab" (id 2) starts, the response for id 1 no longer matches and
                    // is discarded.
                    if (requestId != searchRequestId) return@start
                    var loadStatus = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (page == 1) {
                            datas.clear()
                        }
                        // An empty first page switches the list to recommendations; an empty later
                        // page marks the end of the data.
                        if (it.data == null || it.data!!.isEmpty()) {
                            if (page == 1) {
                                getRecommend()
                            } else {
                                loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                                resultAdapter.notifyDataSetChanged()
                            }

                        } else {
                            // Skips items already in datas, so users repeated across pages are not
                            // listed twice; this depends on UserInfo equality.
                            val list = ArrayList<UserInfo>()
                            it.data!!.forEach {
                                if (!datas.contains(it)) {
                                    list.add(it)
                                }
                            }
                            datas.addAll(list)
                            resultAdapter.notifyDataSetChanged()
                        }
                    } else {
                        // Page 1 stays at 1, and higher pages step back so the next load-more asks
                        // for the same page again.
                        if (page > 1) {
                            page--
                        }
                        loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    }
                    // A first-page response always scrolls back to the top, so a new result set
                    // starts at the header.
                    if (requestPage == 1) {
                        view!!.searchResultList.scrollToPosition(0)
                    }
                    view!!.searchResultList.setLoadStatus(loadStatus)
                    PopLoading.dismiss(context!!)
                }

    }

    private fun getRecommend(init: Boolean = false) {
        // Clearing datas makes the adapter show recommends. Load-more is turned off because
        // recommendations arrive as a single batch of up to 10 users.
        datas.clear()
        view!!.searchResultList.setEnableLoadMore(false)
        post("dynamic/recommend")
                .addParam("limit", "10")
                .addParam("need_photo", 0)
                .start(SearchUserList::class.java) {
                    var loadStatus = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // The old recommendations are replaced only on success; a failed request
                        // leaves the previous list on screen.
                        recommends.clear()
                        if (it.data == null || it.data!!.isEmpty()) {
                            loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            recommends.addAll(it.data!!)
                        }
                        resultAdapter.notifyDataSetChanged()
                    } else {
                        loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    }
                    view!!.searchResultList.setLoadStatus(loadStatus)
                    // Only the initial call from initView opens the keyboard, and only when the
                    // host is a SearchActivity.
                    if (init) {
                        if (context!! is SearchActivity) {
                            (context!! as SearchActivity).showKeyBoard()
                        }
                    }
                }
    }

    // Row 0 is the header (view type 0). Every later row is a user taken from datas or, when datas
    // is empty, from recommends.
    inner class ResultAdapter : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(this@SearchResultFragment.activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder: ViewHolder
            if (viewType != 0) {
                val view = inflater.inflate(R.layout.item_near, parent, false)
                holder = CommentUserViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.item_search_empty, parent, false)
                holder = SearchEmptyViewHolder(view)
            }
            return holder
        }

        override fun getItemCount(): Int {
            // The extra 1 counts the header. For example, empty datas with 3 recommendations gives
            // 4 rows, and with both lists empty only the header remains.
            return (if (datas.isEmpty() && recommends.isNotEmpty()) recommends else datas).size + 1
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is CommentUserViewHolder) {
                // Subtracting 1 skips the header. The list chosen matches getItemCount, because
                // empty recommends leave no user rows to bind.
                val data = (if (datas.isEmpty()) recommends else datas)[position - 1]
                PressEffectUtil.addPressEffect(holder.itemNearAvatar, holder.itemNearFav, holder.itemNearPhotoOne,
                        holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
                ImageLoader.displayImage(context!!, data.avatar, holder.itemNearAvatar, 168, 168)
                holder.itemNearNickname.text = data.nickname
                // The original nickname appears in parentheses only when it differs from the
                // current one.
                holder.itemNearOldNickname.visibility = if (data.origin_nickname == data.nickname)
                    View.GONE else View.VISIBLE
                holder.itemNearOldNickname.text = "(" + data.origin_nickname + ")"
                holder.itemNearOnline.visibility = if (data.is_online == 1) View.VISIBLE else View.GONE
                holder.itemNearOnlineView.visibility = if (data.is_online == 1) View.VISIBLE else View.GONE
                // For example, age 25 with constellation "X" gives "25·X", and with no
                // constellation just "25".
                holder.itemNearAge.text = "${data.age}${if (data.detailData.constellation.isNotEmpty()) "·" + data.detailData.constellation else ""}"
                // The tag records which item this holder is bound to, so the delayed width check
                // can tell when the holder has since been rebound.
                holder.itemNearJob.tag = data
                if (data.detailData.job.isNotEmpty()) {
                    holder.itemNearJob.text = data.detailData.job
                    // Shrink the job label so it fits beside the age and online labels
                    holder.itemNearJob.postDelayed({
                        // Quits if the holder was recycled for another item during the 400 ms
                        // delay.
                        if (holder.itemNearJob.tag !== data) return@postDelayed
                        // The measured widths of the job, age and online labels each include 16dp
                        // of padding.
                        val jobWidth = holder.itemNearJob.paint.measureText(data.detailData.job) + ScreenUtil.dp2px(16)
                        val ageWidth = holder.itemNearAge.paint.measureText((holder.itemNearAge.text as String?).toString()) + ScreenUtil.dp2px(16)
                        val onlineWidth = holder.itemNearOnlineView.paint.measureText(activity!!.getString(R.string.online)) + ScreenUtil.dp2px(16)
                        // Space left for the job label is the row width minus the age label, minus
                        // the online label when the user is online, minus 40dp. For example, 300px
                        // - 60 - 50 - 120 = 70px, which is less than a 100px job label, so the
                        // label is fixed at 70px.
                        val jobRealWidth = holder.itemNearBaseInfoLayout.width - ageWidth - (if (data.is_online != 1) 0f else onlineWidth) - ScreenUtil.dp2px(40)
                        if (jobRealWidth < jobWidth) {
                            holder.itemNearJob.width = jobRealWidth.toInt()
                        } else {
                            // Resetting min and max width undoes a fixed width left over from an
                            // earlier binding of this recycled holder.
                            holder.itemNearJob.minWidth = 0
                            holder.itemNearJob.maxWidth = Int.MAX_VALUE
                        }
                        holder.itemNearJob.visibility = View.VISIBLE
                    }, 400)
                } else {
                    holder.itemNearJob.visibility = View.GONE
                }
                // Distance is shown only outside the abroad channel and only when the text is not
                // empty.
                holder.itemNearDistance.visibility = if (!ChannelLibrary.isAbroad() && data.distance_text.isNotEmpty()) View.VISIBLE else View.GONE
                holder.itemNearDistance.text = data.distance_text
                // For Chinese users with a city the label is "province·city", or just the city
                // when the province is empty or the same as the city. Everyone else gets the
                // display name of their country code.
                holder.itemNearArea.text = if ((data.country == "CN" && data.detailData.city.isNotEmpty())) {
                    "${if (data.detailData.province.isNotEmpty() && data.detailData.province != data.detailData.city) data.detailData.province + "·" else ""}${data.detailData.city}"
                } else {
                    LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(data.country))
                }
                // Users not yet chatted with (isFirstChat 0) get the greeting icon; the others get
                // the private-chat icon.
                holder.itemNearFav.setImageResource(if (data.isFirstChat == 0) R.drawable.ic_dashan_shouye else R.drawable.ic_siliao_shouye)
                holder.itemView.onClick {
                    HomePageActivity.to(context!!, data.uid)
                }
                holder.itemNearAvatar.onClick {
                    HomePageActivity.to(context!!, data.uid)
                }
                holder.itemNearFav.onClick {
                    // Users already chatted with open the chat directly. Otherwise a chat-up is
                    // attempted, and on success the icon and data.isFirstChat are updated so later
                    // bindings open the chat.
                    if (data.isFirstChat == 1) {
                        ChatActivity.to(context!!, data.uid, data.avatar, data.nickname)
                    } else {
                        ChatUpManager.getInstance().chatUp(context!! as RootActivity, data.uid, data.avatar, data.nickname) {
                            if (it) {
                                holder.itemNearFav.setImageResource(R.drawable.ic_siliao_shouye)
                                data.isFirstChat = 1
                            }
                        }
                    }
                }
                holder.itemNearPhotoOne.onClick {
                    HomePageActivity.to(context!!, data.uid, 0)
                }
                holder.itemNearPhotoTwo.onClick {
                    HomePageActivity.to(context!!, data.uid, 0)
                }
                holder.itemNearPhotoThird.onClick {
                    HomePageActivity.to(context!!, data.uid, 0)
                }
                // The photo strip is always hidden in these results.
                holder.itemNearPhotoLayout.visibility = View.GONE
                holder.itemView.onClick {
                    HomePageActivity.to(activity!!, data.uid)
                }
            }
            if (holder is SearchEmptyViewHolder) {
                // Before any search, the header shows the history block. Afterwards an empty datas
                // shows the empty notice above the recommendations, and a non-empty one shows the
                // results title.
                holder.searchHistoryLayout.visibility = if (searchFlag) View.GONE else View.VISIBLE
                if (datas.isEmpty()) {
                    holder.searchEmpty.visibility = if (searchFlag) View.VISIBLE else View.GONE
                    holder.searchTitle.text = context!!.getString(R.string.recomment_users)
                } else {
                    holder.searchEmpty.visibility = View.GONE
                    holder.searchTitle.text = context!!.getString(R.string.search_result)
                }
            }

        }

        /**
         * The press effect is applied to the same views again when a row is recycled.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            if (holder is CommentUserViewHolder) {
                PressEffectUtil.addPressEffect(holder.itemNearAvatar, holder.itemNearFav, holder.itemNearPhotoOne,
                        holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
            }
            super.onViewRecycled(holder)
        }

        /**
         * Only position 0 uses type 0, which onCreateViewHolder inflates as the header layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                0
            } else {
                1
            }
        }
    }


    // Holds the header's history block, empty notice and title.
    private inner class SearchEmptyViewHolder(itemView: View) : ViewHolder(itemView) {
        val searchHistoryLayout: FrameLayout = itemView.findViewById(R.id.searchHistoryLayout)
        val searchEmpty: TextView = itemView.findViewById(R.id.searchEmpty)
        val searchTitle: TextView = itemView.findViewById(R.id.searchTitle)

    }
}
