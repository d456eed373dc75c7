/*
 * Shows two paged lists of guild member changes, pending join applications and quit requests, in a
 * two-page ViewPager, each with its own RecyclerView2, page counter and data list. Refresh,
 * load-more and scroll-to-top callbacks on each list set its page counter and call its fetch
 * method. The fetch method merges the server reply into the list and reports a load status back to
 * the view. Row buttons post an agree (pass=1) or ignore (pass=0) decision, and the row is removed
 * only after a successful reply. An indicator under the two tabs follows the pager scroll, and the
 * "action" intent extra picks the starting page.
 */
package com.solrorel.vshow.modules.guild

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ApplyList
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.activity_member_change.*

class GuildApplyActivity : AppBarActivity() {
    // Page number for the next apply-list request. It starts at 1, refresh resets it to 1 and
    // load-more increments it. A failed request steps it back by one, but never below 1.
    private var page = 1
    // Same role as page, for the quit list.
    private var quitPage = 1

    // Rows of the apply page, read by position in ApplyAdapter. A successful page-1 reply clears
    // it, later pages append to it, and agree or ignore removes entries from it.
    val datas = arrayListOf<ApplyList.Apply>()
    // Rows of the quit page; kept by the same rules as datas, through getQuitList and
    // QuitViewHolder.
    val datasQuit = arrayListOf<ApplyList.Apply>()

    // Assigned in initView. The fetch callbacks use these lateinit fields, so initView must run
    // before any fetch.
    private lateinit var applyAdapter: ApplyAdapter
    private lateinit var quitAdapter: QuitAdapter

    private lateinit var applyRecyclerView2: RecyclerView2
    private lateinit var quitRecyclerView2: RecyclerView2

    // Width of one tab in pixels. The indicator's resting translationX is page index × tabSize,
    // for example page 1 sits at dp2px(164).
    private val tabSize = ScreenUtil.dp2px(164)
    private var pageScrolledPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.member_change)
        setContentView(R.layout.activity_member_change)

        memberChangeJoinTab.onClick {
            memberChangeViewPager.setCurrentItem(0)
        }

        memberChangeQuitTab.onClick {
            memberChangeViewPager.setCurrentItem(1)
        }
        // initView comes first because both fetch callbacks touch the adapters and lists it
        // assigns. Both lists then load page 1.
        initView()
        getDataFromServer()
        getQuitList()
    }

    private fun initView() {
        applyRecyclerView2 = initRecyclerView()
        quitRecyclerView2 = initRecyclerView()

        applyRecyclerView2.run {
            // When a load-more request fails, the fetch callback decrements page again, so the
            // next load-more asks for the same page.
            setOnLoadStatusChangedListener {
                if (it == LoadStatus.STATUS_REFRESHING) {
                    page = 1
                    getDataFromServer()
                } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                    page++
                    getDataFromServer()
                }
            }
            // Rows call fastScrollToTop when the list becomes empty, so this reload of page 1 is
            // what refills an emptied list.
            setFastScrollToTopCompleteListener {
                page = 1
                getDataFromServer()
            }
        }

        quitRecyclerView2.run {
            setOnLoadStatusChangedListener {
                if (it == LoadStatus.STATUS_REFRESHING) {
                    quitPage = 1
                    getQuitList()
                } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                    quitPage++
                    getQuitList()
                }
            }
            setFastScrollToTopCompleteListener {
                quitPage = 1
                getQuitList()
            }
        }

        applyAdapter = ApplyAdapter()
        quitAdapter = QuitAdapter()

        applyRecyclerView2.adapter = applyAdapter
        quitRecyclerView2.adapter = quitAdapter

        // Exactly two pages: page 0 is the apply list and page 1 the quit list. The same
        // RecyclerView2 instances are added and removed rather than rebuilt, so their data and
        // scroll state survive page changes.
        memberChangeViewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // instantiateItem returns the page view itself as its key, so identity with the
                // view is the whole test.
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = if (position == 0) {
                    applyRecyclerView2
                } else {
                    quitRecyclerView2
                }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun getCount(): Int {
                return 2
            }
        }

        memberChangeViewPager.addOnPageChangeListener(object:ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Only mid-swipe offsets move the indicator. For example, position 0 with offset
                // 0.5 gives 0 + tabSize × 0.5, halfway between the tabs.
                if (positionOffset > 0 && positionOffset < 1) {
                    memberChangeIndicator.translationX = position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the indicator snaps to the exact resting spot of the
                    // current tab.
                    memberChangeIndicator.translationX = (tabSize * memberChangeViewPager.currentItem).toFloat()
                }
            }

            override fun onPageSelected(position: Int) {
                // Snap the indicator to the selected page and record it; the scroll-idle callback
                // snaps again once any remaining scroll has settled.
                memberChangeIndicator.translationX = (tabSize * position).toFloat()
                pageScrolledPosition = position

                // The selected tab's text is white and the other tab uses disabledTextColor.
                if (position == 0) {
                    memberChangeJoinTab.setTextColor(resources.getColor(R.color.white))
                    memberChangeQuitTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                } else {
                    memberChangeJoinTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                    memberChangeQuitTab.setTextColor(resources.getColor(R.color.white))
                }
            }
        })

        // 0 opens the applications page and 1 the quit page; a missing extra gives 0.
        val action = intent.getIntExtra("action", 0)

        memberChangeViewPager.setCurrentItem(action)
        // The indicator is placed directly because setting the pager to page 0, which it already
        // shows, does not report a page selection.
        memberChangeIndicator.translationX = (action * tabSize).toFloat()
    }

    // Each list is built in code to fill its pager page, scrolls vertically and has no overscroll
    // effect.
    private fun initRecyclerView(): RecyclerView2 {
        val recyclerView = RecyclerView2(this)
        recyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        return recyclerView
    }

    // Requests apply-list page `page`. On success, page 1 replaces the list, while later pages
    // append only entries not already present. Null or empty data yields STATUS_NO_MORE_DATA; on
    // page 1 this also leaves the list cleared. On failure the list is untouched, and page steps
    // back: a failed load-more of page 3 resets page to 2, so a retry asks for 3 again.
    private fun getDataFromServer() {
        post(this, "trade-union/apply-list")
                .addParam("page", page)
                .start(ApplyList::class.java) {
                    var status = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (page == 1) datas.clear()
                        val data = it.data
                        if (data != null && data.isNotEmpty()) {
                            if (page == 1) {
                                datas.addAll(data)
                            } else {
                                // Duplicates are judged by Apply equality through contains, so
                                // entries repeated across overlapping pages are not added twice.
                                datas.addAll(data.filter { datas.contains(it).not() })
                            }
                        } else {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                        }
                        // The whole set is refreshed because page 1 may have replaced every row.
                        applyAdapter.notifyDataSetChanged()
                    } else {
                        if (page > 1) {
                            page--
                        }
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    // A status is reported on every path, so the list always leaves its refreshing
                    // or loading state.
                    applyRecyclerView2.setLoadStatus(status)
                }
    }

    // Mirrors getDataFromServer for the quit-list endpoint, using quitPage and datasQuit.
    private fun getQuitList() {
        post(this, "trade-union/quit-list")
                .addParam("page", quitPage)
                .start(ApplyList::class.java) {
                    var status = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (quitPage == 1) datasQuit.clear()
                        val data = it.data
                        if (data != null && data.isNotEmpty()) {
                            if (quitPage == 1) {
                                datasQuit.addAll(data)
                            } else {
                                datasQuit.addAll(data.filter { datasQuit.contains(it).not() })
                            }
                        } else {
                            status = LoadStatus.STATUS_NO_MORE_DATA
                        }

                        quitAdapter.notifyDataSetChanged()
                    } else {
                        if (quitPage > 1) {
                            quitPage--
                        }
                        status = LoadStatus.STATUS_LOAD_FAILED
                    }
                    quitRecyclerView2.setLoadStatus(status)
                }
    }

    // region ApplyAdapter

    inner class ApplyAdapter : RecyclerView.Adapter<ApplyViewHolder>() {
        /**
         * Inflates rows for the apply list.
         */
        private val inflater = LayoutInflater.from(this@GuildApplyActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplyViewHolder {
            return ApplyViewHolder(inflater.inflate(R.layout.item_apply, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: ApplyViewHolder, position: Int) {
            val apply = datas[position]
            ImageLoader.displayImage(this@GuildApplyActivity, apply.user_info.avatar, holder.avatar, 168, 168)
            holder.nickname.text = apply.user_info.nickname
            holder.genderView.setGenderAngAge(apply.user_info.gender, apply.user_info.age)
            holder.sign.text = apply.user_info.sign

            // Handlers set in ApplyViewHolder read this position tag at click time. Rebinding
            // after a removal keeps the tag current.
            holder.itemView.tag = position
        }
    }

    // Click handlers are attached once per holder. Because holders are reused for other rows, each
    // handler looks up its entry through the tag when tapped.
    inner class ApplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemApplyAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemApplyNickname)
        val genderView: GenderView = itemView.findViewById(R.id.itemApplyGenderView)
        val sign: TextView = itemView.findViewById(R.id.itemApplySign)
        val agree: TextView = itemView.findViewById(R.id.itemApplyAgree)
        val ignore: ImageView = itemView.findViewById(R.id.itemApplyIgnore)

        init {
            itemView.onClick {
                val position = itemView.tag as Int
                val apply = datas[position]
                // Opens the applicant's home page; uid is converted with toInt.
                HomePageActivity.to(this@GuildApplyActivity, apply.user_info.uid.toInt())
            }

            agree.onClick {
                // The entry is read when the click happens and looked up again in the callback, so
                // the row removed is the one clicked.
                val position = itemView.tag as Int
                val apply = datas[position]
                post(this@GuildApplyActivity, "trade-union/handle-apply")
                        .addParam("id", apply.id)
                        .addParam("pass", 1)
                        .start {
                            // The entry is found again after the reply because the list may have
                            // changed while the request was pending. An index of -1 means it is
                            // gone, so nothing is removed.
                            val index = datas.indexOf(apply)
                            if (it.requestErrorCode == ErrorCode.NO_ERROR && index >= 0) {
                                datas.removeAt(index)
                                applyAdapter.notifyItemRemoved(index)
                                // Rebinding from index onward refreshes the position tags of the
                                // following rows. For example, removing index 2 of 5 rebinds rows
                                // 2 and 3 of the remaining 4. Without it, those rows would keep
                                // stale tags and a tap could read the wrong entry or run past the
                                // end.
                                applyAdapter.notifyItemRangeChanged(index, datas.size - index)

                                if (datas.isEmpty()) {
                                    // Scrolling to top on an empty list fires the
                                    // fast-scroll-complete listener, which reloads page 1.
                                    applyRecyclerView2.fastScrollToTop()
                                }
                            }
                        }
            }

            // Same flow as agree, with pass=0.
            ignore.onClick {
                val position = itemView.tag as Int
                val apply = datas[position]
                post(this@GuildApplyActivity, "trade-union/handle-apply")
                        .addParam("id", apply.id)
                        .addParam("pass", 0)
                        .start {
                            val index = datas.indexOf(apply)
                            if (it.requestErrorCode == ErrorCode.NO_ERROR && index >= 0) {
                                datas.removeAt(index)
                                applyAdapter.notifyItemRemoved(index)
                                applyAdapter.notifyItemRangeChanged(index, datas.size - index)

                                if (datas.isEmpty()) {
                                    applyRecyclerView2.fastScrollToTop()
                                }
                            }
                        }
            }
        }
    }

    // endregion

    // region QuitAdapter
    inner class QuitAdapter : RecyclerView.Adapter<QuitViewHolder>() {
        /**
         * Inflates rows for the quit list, using the same row layout as the apply list.
         */
        private val inflater = LayoutInflater.from(this@GuildApplyActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuitViewHolder {
            return QuitViewHolder(inflater.inflate(R.layout.item_apply, parent, false))
        }

        override fun getItemCount(): Int {
            return datasQuit.size
        }

        override fun onBindViewHolder(holder: QuitViewHolder, position: Int) {
            val apply = datasQuit[position]
            ImageLoader.displayImage(this@GuildApplyActivity, apply.user_info.avatar, holder.avatar, 168, 168)
            holder.nickname.text = apply.user_info.nickname
            holder.genderView.setGenderAngAge(apply.user_info.gender, apply.user_info.age)
            holder.sign.text = apply.user_info.sign

            // Same position tag as in ApplyAdapter, read by the QuitViewHolder handlers.
            holder.itemView.tag = position
        }
    }

    // Same views and click handling as ApplyViewHolder, but reads datasQuit and posts decisions to
    // handle-quit.
    inner class QuitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.itemApplyAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemApplyNickname)
        val genderView: GenderView = itemView.findViewById(R.id.itemApplyGenderView)
        val sign: TextView = itemView.findViewById(R.id.itemApplySign)
        val agree: TextView = itemView.findViewById(R.id.itemApplyAgree)
        val ignore: ImageView = itemView.findViewById(R.id.itemApplyIgnore)

        init {
            itemView.onClick {
                val position = itemView.tag as Int
                val apply = datasQuit[position]
                HomePageActivity.to(this@GuildApplyActivity, apply.user_info.uid.toInt())
            }

            agree.onClick {
                val position = itemView.tag as Int
                val apply = datasQuit[position]
                post(this@GuildApplyActivity, "trade-union/handle-quit")
                        .addParam("id", apply.id)
                        .addParam("pass", 1)
                        .start {
                            // The entry is found again after the reply; -1 means it was already
                            // removed or replaced by a refresh.
                            val index = datasQuit.indexOf(apply)
                            if (it.requestErrorCode == ErrorCode.NO_ERROR && index >= 0) {
                                datasQuit.removeAt(index)
                                quitAdapter.notifyItemRemoved(index)
                                // Rebinds the rows after the removed one so their position tags
                                // match their new indices.
                                quitAdapter.notifyItemRangeChanged(index, datasQuit.size - index)

                                if (datasQuit.isEmpty()) {
                                    // An emptied quit list scrolls to top, which reloads quit page
                                    // 1 through the listener.
                                    quitRecyclerView2.fastScrollToTop()
                                }
                            }
                        }
            }

            // Same flow as agree on the quit list, with pass=0.
            ignore.onClick {
                val position = itemView.tag as Int
                val apply = datasQuit[position]
                post(this@GuildApplyActivity, "trade-union/handle-quit")
                        .addParam("id", apply.id)
                        .addParam("pass", 0)
                        .start {
                            val index = datasQuit.indexOf(apply)
                            if (it.requestErrorCode == ErrorCode.NO_ERROR && index >= 0) {
                                datasQuit.removeAt(index)
                                quitAdapter.notifyItemRemoved(index)
                                quitAdapter.notifyItemRangeChanged(index, datasQuit.size - index)

                                if (datasQuit.isEmpty()) {
                                    quitRecyclerView2.fastScrollToTop()
                                }
                            }
                        }
            }
        }
    }
    // endregion
}
