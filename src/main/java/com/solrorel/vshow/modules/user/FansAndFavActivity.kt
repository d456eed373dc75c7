/*
 * Shows three pages in a pager (followed users, fans and visitors), each a RecyclerView2 filled
 * from the user/info endpoint one numbered page at a time. onCreate builds the views and starts
 * the followed and fans loads. The visitor load starts only after a vip_data request succeeds.
 * Pull-to-refresh and load-more on each list reset or advance that list's page counter and request
 * again. Each response callback rewrites the shared backing list, the tab's count label and the
 * list's load status, and the three adapters read those lists directly.
 */
package com.solrorel.vshow.modules.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.FavList
import com.solrorel.vshow.model.FollowList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.model.VisitorList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.FavListEmptyView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class FansAndFavActivity : AppBarActivity() {

    private lateinit var favAdapter: FavAdapter
    private lateinit var fansAdapter: FansAdapter
    private lateinit var visitorAdapter: VisitorAdapter
    internal lateinit var favRecyclerView2: RecyclerView2
    private lateinit var fansRecyclerView2: RecyclerView2
    private lateinit var visitorRecyclerView2: RecyclerView2
    /**
     * Index of the selected page: 0 followed, 1 fans, 2 visitors. It starts from the "position"
     * extra, onPageSelected updates it, and showVisitor reads it to decide whether the mask stays
     * visible.
     */
    var current = 1
    /**
     * The last page reported by onPageSelected. The indicator snaps to this page once scrolling
     * goes idle.
     */
    private var pageScrolledPosition = 0
    /**
     * Page counters are 1-based. A value of 1 means the next response replaces the list instead of
     * appending to it.
     */
    private var favPage = 1
    private var fansPage = 1
    private var visitorPage = 1
    private var isVip = 0
    /**
     * Width of one tab in pixels. The indicator's translationX is this width times the page index,
     * so page 2 sits at 2 × dp2px(109).
     */
    private val tabSize = ScreenUtil.dp2px(109)
    /**
     * Backing lists for the three adapters. The response callbacks clear or append to them, and
     * the adapters index them directly.
     */
    var favList = ArrayList<User>()
    private var fansList = ArrayList<User>()
    private var visitorList = ArrayList<User>()
    /**
     * Starts true and is set false only when seeVisitor succeeds. While true, the visitor page
     * shows the mask layout over the list.
     */
    var showVipMask = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fans_and_fav)
        // Missing extra defaults to page 0. Values of 3 or more are ignored later by the bounds
        // check in initView.
        current = intent.getIntExtra("position", 0)
        title = PreferencesManager.userNickname

        // Each tab click only sets the pager item. Colors, indicator and mask all follow from
        // onPageSelected.
        findViewById<TextView>(R.id.fansAndFavFavTab).onClick {
            findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).currentItem = 0
        }

        findViewById<TextView>(R.id.fansAndFavFansTab).onClick {
            findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).currentItem = 1
        }

        findViewById<TextView>(R.id.fansAndFavVisitorTab).onClick {
            findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).currentItem = 2
        }

        // initView must run first, because the load callbacks below touch the lateinit recycler
        // views and adapters it assigns.
        initView()
        getFavData()
        getFansData()
        // The visitor list is not loaded here directly. checkPermission requests it only after its
        // own request succeeds.
        checkPermission()
    }

    private fun initView() {
        // Each list is a separate instance built in code. The same instances are handed to the
        // pager as its page views.
        favRecyclerView2 = initRecyclerView()
        fansRecyclerView2 = initRecyclerView()
        visitorRecyclerView2 = initRecyclerView()


        favRecyclerView2.setEmptyView(FavListEmptyView(this).apply {
            setNoDataText(getString(R.string.no_fav))
        })

        fansRecyclerView2.setEmptyView(FavListEmptyView(this).apply {
            setNoDataText(getString(R.string.no_fans))
        })

        visitorRecyclerView2.setEmptyView(FavListEmptyView(this).apply {
            setNoDataText(getString(R.string.no_visitor))
        })

        favAdapter = FavAdapter()
        fansAdapter = FansAdapter()
        visitorAdapter = VisitorAdapter()
        favRecyclerView2.setAdapter(favAdapter)
        fansRecyclerView2.setAdapter(fansAdapter)
        visitorRecyclerView2.setAdapter(visitorAdapter)

        // Refresh resets the page to 1, so the callback clears the list. Load-more increments the
        // page before requesting, and the callback undoes that increment on failure. Other
        // statuses are ignored.
        favRecyclerView2.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    favPage = 1
                    getFavData()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    favPage++
                    getFavData()
                }
                else -> {
                }
            }
        }
        fansRecyclerView2.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    fansPage = 1
                    getFansData()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    fansPage++
                    getFansData()
                }
                else -> {
                }
            }
        }
        visitorRecyclerView2.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    visitorPage = 1
                    getVisitorData()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    visitorPage++
                    getVisitorData()
                }
                else -> {
                }
            }
        }

        // The page views are the recycler views themselves, so the object returned from
        // instantiateItem is the view. isViewFromObject therefore compares by equality, and
        // destroyItem casts it back to remove it.
        findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, data: Any) = view == data

            override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
                // Positions 0 and 1 map to their lists. Every other position falls to the visitor
                // list, and getCount caps the positions at 3.
                val view = when (position) {
                    0 -> favRecyclerView2
                    1 -> fansRecyclerView2
                    else -> visitorRecyclerView2
                }
                viewGroup.addView(view)
                return view
            }

            override fun destroyItem(viewGroup: ViewGroup, position: Int, data: Any) {
                viewGroup.removeView(data as View)
            }

            override fun getCount(): Int {
                return 3
            }
        }

        findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Once a swipe settles, the indicator snaps exactly to the last selected page.
                // This clears any fractional offset left from onPageScrolled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    findViewById<View>(R.id.fansAndFavIndicator).translationX = (tabSize * pageScrolledPosition).toFloat()
                }
            }

            override fun onPageScrolled(position: Int, percent: Float, positionOffsetPixels: Int) {
                // While dragging, the indicator moves by the scroll fraction. For example, with
                // tabSize 327 px, position 1 and percent 0.5 give 327 + 163.5 = 490.5 px. The end
                // values 0 and 1 are skipped, so the snap happens in the other callbacks.
                if (percent > 0 && percent < 1) {
                    findViewById<View>(R.id.fansAndFavIndicator).translationX = tabSize * position + tabSize * percent
                }
            }

            override fun onPageSelected(position: Int) {
                // When the same page is selected again, snap at once, because no idle scroll state
                // may follow. Otherwise, record the new page so the idle callback snaps to it.
                if (pageScrolledPosition == position) {
                    findViewById<View>(R.id.fansAndFavIndicator).translationX = (tabSize * position).toFloat()
                } else {
                    pageScrolledPosition = position
                }

                // The selected tab text turns white and the other two get the disabled color.
                when (position) {
                    0 -> {
                        findViewById<TextView>(R.id.fansAndFavFavTab).setTextColor(resources.getColor(R.color.white))
                        findViewById<TextView>(R.id.fansAndFavFansTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                        findViewById<TextView>(R.id.fansAndFavVisitorTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                    }
                    1 -> {
                        findViewById<TextView>(R.id.fansAndFavFavTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                        findViewById<TextView>(R.id.fansAndFavFansTab).setTextColor(resources.getColor(R.color.white))
                        findViewById<TextView>(R.id.fansAndFavVisitorTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                    }
                    else -> {
                        findViewById<TextView>(R.id.fansAndFavFavTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                        findViewById<TextView>(R.id.fansAndFavFansTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                        findViewById<TextView>(R.id.fansAndFavVisitorTab).setTextColor(resources.getColor(R.color.white))
                    }
                }

                current = position
                // On the visitor page the mask's visibility follows showVipMask. On the other
                // pages the visitor list is hidden and showVisitor fades the mask out; its end
                // listener then hides the mask because current is no longer 2.
                if (current == 2) {
                    findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout).visibility = if (showVipMask) View.VISIBLE else View.INVISIBLE
                    visitorRecyclerView2.visibility = View.VISIBLE
                } else {
                    visitorRecyclerView2.visibility = View.INVISIBLE
                    showVisitor()
                }
            }
        })

        // Applies the starting page only if it is within the adapter's 3 pages. It is posted so
        // the pager has its adapter attached before the item changes.
        if (current < findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).adapter!!.count) {
            findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).post {
                findViewById<BugFixedViewPager>(R.id.fansAndFavViewPager).currentItem = current
            }
        }

        // Intentionally does nothing when clicked
        findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout).onClick {
        }

        findViewById<TextView>(R.id.vipOpen).onClick {
            startActivityForResult(Intent(this, VIPActivity::class.java), 28)
        }

        findViewById<TextView>(R.id.vipClose).onClick {
            // Pays for visitor access through seeVisitor. On success the mask fades out and stays
            // hidden.
            seeVisitor()
        }
    }

    /**
     * Full-size vertical list with overscroll glow turned off. The parent is the pager, which adds
     * these views in instantiateItem.
     */
    private fun initRecyclerView(): RecyclerView2 {
        return RecyclerView2(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(this@FansAndFavActivity, RecyclerView.VERTICAL, false)
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }
    }

    private fun getFavData() {
        // Requests the fav_list and fav_count fields for favPage. The callback runs with the
        // parsed FavList, and the list's load status is set last in every branch.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("fav_list", "fav_count"))
            .addParam("page", favPage)
            .start(FavList::class.java) { response: FavList ->
                var status = LoadStatus.STATUS_NORMAL
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Page 1 replaces the list, so a refresh drops stale rows before the new ones
                    // are added.
                    if (favPage == 1) {
                        favList.clear()
                    }
                    // A null or empty page ends paging with STATUS_NO_MORE_DATA. On page 1 it also
                    // resets the tab label to a count of 0.
                    if (response.favList != null && response.favList.isNotEmpty()) {
                        favList.addAll(response.favList)
                        // The tab label shows the server's total count and is written only from
                        // page 1. Later pages keep the label as it is.
                        if (favPage == 1) {
                            findViewById<TextView>(R.id.fansAndFavFavTab).text = "${getString(R.string.follow)}${response.fav_count}"
                        }
                    } else {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                        if (favPage == 1) {
                            findViewById<TextView>(R.id.fansAndFavFavTab).text = "${getString(R.string.follow)}0"
                        }
                    }
                    favAdapter.notifyDataSetChanged()
                } else {
                    // On failure the page counter rolls back, so the next load-more asks for the
                    // same page again. Page 1 is never decremented below 1.
                    if (favPage > 1) {
                        favPage--
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                favRecyclerView2.setLoadStatus(status)
            }
    }

    private fun getFansData() {
        // Same flow as getFavData, using the follow_list and follow_count fields, fansPage and
        // fansList, with the result shown on the fans tab.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("follow_list", "follow_count"))
            .addParam("page", fansPage)
            .start(FollowList::class.java) { response: FollowList ->

                var status = LoadStatus.STATUS_NORMAL
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (fansPage == 1) {
                        fansList.clear()
                    }
                    if (response.follow_list != null && response.follow_list.isNotEmpty()) {
                        fansList.addAll(response.follow_list)
                        if (fansPage == 1) {
                            findViewById<TextView>(R.id.fansAndFavFansTab).text = "${getString(R.string.fans)}${response.follow_count}"
                        }
                    } else {
                        if (fansPage == 1) {
                            findViewById<TextView>(R.id.fansAndFavFansTab).text = "${getString(R.string.fans)}0"
                        }
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    }
                    fansAdapter.notifyDataSetChanged()
                } else {
                    if (fansPage > 1) {
                        fansPage--
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                fansRecyclerView2.setLoadStatus(status)
            }
    }

    fun getVisitorData() {
        // Requests view_list, is_vip and visitor_count for visitorPage. The response's isVip is
        // stored, and then the list, label and status are updated as in the other loaders.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("view_list", "is_vip", "visitor_count"))
            .addParam("page", visitorPage)
            .start(VisitorList::class.java) { response: VisitorList ->

                var status = LoadStatus.STATUS_NORMAL
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    isVip = response.isVip

                    // Only page 1 refreshes the avatar previews. With 1 entry one preview is
                    // shown; with 2, two; with 3 or more, the first three entries fill all three.
                    // An empty page 1 leaves the previews unchanged.
                    if (visitorPage == 1) {
                        visitorList.clear()
                        if (response.viewList != null && response.viewList.isNotEmpty()) {
                            when (response.viewList.size) {
                                1 -> {
                                    findViewById<RoundImageView>(R.id.squareAvatarOne).visibility = View.VISIBLE
                                    findViewById<RoundImageView>(R.id.squareAvatarTwo).visibility = View.GONE
                                    findViewById<RoundImageView>(R.id.squareAvatarThree).visibility = View.GONE
                                    // All previews load at 56 dp square with the same processing
                                    // argument string passed to ImageLoader.
                                    ImageLoader.displayImage(this, response.viewList[0].avatar, findViewById<RoundImageView>(R.id.squareAvatarOne), false, ScreenUtil.dp2px(56), ScreenUtil.dp2px(56), "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
                                }
                                2 -> {
                                    findViewById<RoundImageView>(R.id.squareAvatarOne).visibility = View.VISIBLE
                                    findViewById<RoundImageView>(R.id.squareAvatarTwo).visibility = View.VISIBLE
                                    findViewById<RoundImageView>(R.id.squareAvatarThree).visibility = View.GONE
                                    ImageLoader.displayImage(this, response.viewList[0].avatar, findViewById<RoundImageView>(R.id.squareAvatarOne), false, ScreenUtil.dp2px(56), ScreenUtil.dp2px(56), "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
                                    ImageLoader.displayImage(this, response.viewList[1].avatar, findViewById<RoundImageView>(R.id.squareAvatarTwo), false, ScreenUtil.dp2px(56), ScreenUtil.dp2px(56), "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
                                }
                                else -> {
                                    findViewById<RoundImageView>(R.id.squareAvatarOne).visibility = View.VISIBLE
                                    findViewById<RoundImageView>(R.id.squareAvatarTwo).visibility = View.VISIBLE
                                    findViewById<RoundImageView>(R.id.squareAvatarThree).visibility = View.VISIBLE
                                    ImageLoader.displayImage(this, response.viewList[0].avatar, findViewById<RoundImageView>(R.id.squareAvatarOne), false, ScreenUtil.dp2px(56), ScreenUtil.dp2px(56), "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
                                    ImageLoader.displayImage(this, response.viewList[1].avatar, findViewById<RoundImageView>(R.id.squareAvatarTwo), false, ScreenUtil.dp2px(56), ScreenUtil.dp2px(56), "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
                                    ImageLoader.displayImage(this, response.viewList[2].avatar, findViewById<RoundImageView>(R.id.squareAvatarThree), false, ScreenUtil.dp2px(56), ScreenUtil.dp2px(56), "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
                                }
                            }
                        }
                    }

                    // Rows are appended for every page. Page 1 was already cleared above, so a
                    // refresh replaces the list instead of duplicating it.
                    if (response.viewList != null && response.viewList.isNotEmpty()) {
                        visitorList.addAll(response.viewList)
                        if (visitorPage == 1) {
                            findViewById<TextView>(R.id.fansAndFavVisitorTab).text = "${getString(R.string.my_visitor)}${response.visitorCount}"
                        }
                    } else {
                        if (visitorPage == 1) {
                            findViewById<TextView>(R.id.fansAndFavVisitorTab).text = "${getString(R.string.my_visitor)}0"
                        }
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    }
                    visitorAdapter.notifyDataSetChanged()
                } else {
                    // Rolls back a failed load-more so the same page is requested again next time.
                    if (visitorPage > 1) {
                        visitorPage--
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                visitorRecyclerView2.setLoadStatus(status)
            }
    }

    private fun checkPermission() {
        // Asks only for vip_data. Its content is not read here: success is what triggers the first
        // visitor load, and failure leaves the visitor list unloaded.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("vip_data"))
            .start { response: BaseResponseEntity ->
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    getVisitorData()
                }
            }
    }

    /**
     * Row views for item_fav_or_fans. All three adapters share this holder because they inflate
     * the same layout.
     */
    class FavViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val favOrFansAvatar = view.findViewById<RoundImageView>(R.id.favOrFansAvatar)
        val favOrFansNickname = view.findViewById<TextView>(R.id.favOrFansNickname)
        val favOrFansBaseInfoLayout = view.findViewById<LinearLayout>(R.id.favOrFansBaseInfoLayout)
        val favOrFansAge = view.findViewById<TextView>(R.id.favOrFansAge)
        val favOrFansJob = view.findViewById<TextView>(R.id.favOrFansJob)
        val favOrFansOnlineView = view.findViewById<TextView>(R.id.favOrFansOnlineView)
        val favOrFansInfo = view.findViewById<TextView>(R.id.favOrFansInfo)
        val favOrFansStatus = view.findViewById<TextView>(R.id.favOrFansStatus)
    }

    /**
     * Binds favList rows. Tapping a row opens that user's home page. In the "followed" state the
     * status button stays enabled so it can unfollow.
     */
    inner class FavAdapter : RecyclerView.Adapter<FavViewHolder>() {
        internal val activity get() = this@FansAndFavActivity
        /**
         * The inflater comes from the activity, so rows are inflated with the activity's context
         * and theme.
         */
        private val inflater = LayoutInflater.from(this@FansAndFavActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavViewHolder {
            return FavViewHolder(inflater.inflate(R.layout.item_fav_or_fans, parent, false))
        }

        override fun getItemCount() = favList.size

        override fun onBindViewHolder(holder: FavViewHolder, position: Int) {
            // The press effect is added on every bind and removed in onViewRecycled, so each bind
            // is paired with one removal.
            PressEffectUtil.addPressEffect(holder.favOrFansStatus)
            favList[position].run {
                // Avatar requested at 168 × 168 pixels.
                ImageLoader.displayImage(this@FansAndFavActivity, avatar, holder.favOrFansAvatar, 84 * 2, 84 * 2)
                holder.favOrFansNickname.text = nickname
                // Age, followed by "·" and the constellation when one is present. For example, age
                // 24 with a constellation gives "24·" plus that constellation; an empty
                // constellation gives just "24".
                holder.favOrFansAge.text = age.toString() + if (detailData.constellation.isNotEmpty()) "·${detailData.constellation}" else ""
                holder.favOrFansOnlineView.visibility = if (is_online == 1) View.VISIBLE else View.GONE
                if (detailData.job.isNotEmpty()) {
                    holder.favOrFansJob.visibility = View.VISIBLE
                    // Resets any width clamp left from an earlier row that used this recycled
                    // holder, so the job text measures at its full width first.
                    holder.favOrFansJob.maxWidth = Int.MAX_VALUE
                    holder.favOrFansJob.text = detailData.job
                    // After a short delay, when the views have been laid out and their widths are
                    // known, the job text is clamped if the row would overflow. For example, with
                    // a container of 600, age 120, online 80, 2 dp of 6 and job 450, the total is
                    // 656, which is over 600, so maxWidth becomes 600 − 120 − 80 − 6 = 394.
                    holder.favOrFansJob.postDelayed({
                        if (holder.favOrFansAge.width + holder.favOrFansJob.width + holder.favOrFansOnlineView.width + ScreenUtil.dp2px(2) > holder.favOrFansBaseInfoLayout.width) {
                            holder.favOrFansJob.maxWidth = holder.favOrFansBaseInfoLayout.width - holder.favOrFansAge.width - holder.favOrFansOnlineView.width - ScreenUtil.dp2px(2)
                        }
                    }, 400)
                } else {
                    holder.favOrFansJob.visibility = View.GONE
                }
                // Distance is hidden when ChannelLibrary.isAbroad() is true or the text is empty.
                // The text is set either way.
                holder.favOrFansInfo.visibility = if (ChannelLibrary.isAbroad() || distance_text.isEmpty()) View.GONE else View.VISIBLE
                holder.favOrFansInfo.text = distance_text
                // Mutual follow is checked first and disables the button. "Followed" alone keeps
                // the button enabled. "Follower" alone shows the solid follow style.
                if (isFav == 1 && isFollow == 1) {
                    holder.favOrFansStatus.text = getString(R.string.follow_each)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.mediumTextColor))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                    holder.favOrFansStatus.isEnabled = false
                } else if (isFav == 1) {
                    holder.favOrFansStatus.text = getString(R.string.followed)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.mediumTextColor))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                    holder.favOrFansStatus.isEnabled = true
                } else if (isFollow == 1) {
                    holder.favOrFansStatus.text = getString(R.string.follow)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.white))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_solid_333_radius_50)
                    holder.favOrFansStatus.isEnabled = true
                }
                holder.itemView.onClick {
                    HomePageActivity.to(this@FansAndFavActivity, uid)
                }
                // Unfollows through user-fav/delete and removes the row once the server agrees.
                holder.favOrFansStatus.setOnClickListener(FavAdapterUnfavClick(this@FavAdapter, this, holder, position, 1000))
            }
        }

        /**
         * Removes the press effect added in onBindViewHolder before the holder is reused.
         */
        override fun onViewRecycled(holder: FavViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.favOrFansStatus)
        }
    }

    /**
     * Binds the same row layout as FavAdapter. Here the "followed" state is disabled, and the
     * follow button follows back through user-fav/create.
     */
    inner class FansAdapter : RecyclerView.Adapter<FavViewHolder>() {
        internal val activity get() = this@FansAndFavActivity
        private val inflater = LayoutInflater.from(this@FansAndFavActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FavViewHolder(inflater.inflate(R.layout.item_fav_or_fans, parent, false))

        override fun getItemCount() = fansList.size

        /**
         * Binding matches FavAdapter except for the button states listed in the KDoc above.
         */
        override fun onBindViewHolder(holder: FavViewHolder, position: Int) {
            PressEffectUtil.addPressEffect(holder.favOrFansStatus)
            fansList[position].run {
                ImageLoader.displayImage(this@FansAndFavActivity, avatar, holder.favOrFansAvatar, 84 * 2, 84 * 2)
                holder.favOrFansNickname.text = nickname
                holder.favOrFansAge.text = age.toString() + if (detailData.constellation.isNotEmpty()) "·${detailData.constellation}" else ""
                holder.favOrFansOnlineView.visibility = if (is_online == 1) View.VISIBLE else View.GONE
                if (detailData.job.isNotEmpty()) {
                    holder.favOrFansJob.visibility = View.VISIBLE
                    holder.favOrFansJob.maxWidth = Int.MAX_VALUE
                    holder.favOrFansJob.text = detailData.job
                    holder.favOrFansJob.postDelayed({
                        if (holder.favOrFansAge.width + holder.favOrFansJob.width + holder.favOrFansOnlineView.width + ScreenUtil.dp2px(2) > holder.favOrFansBaseInfoLayout.width) {
                            holder.favOrFansJob.maxWidth = holder.favOrFansBaseInfoLayout.width - holder.favOrFansAge.width - holder.favOrFansOnlineView.width - ScreenUtil.dp2px(2)
                        }
                    }, 400)
                } else {
                    holder.favOrFansJob.visibility = View.GONE
                }
                holder.favOrFansInfo.visibility = if (ChannelLibrary.isAbroad() || distance_text.isEmpty()) View.GONE else View.VISIBLE
                holder.favOrFansInfo.text = distance_text
                if (isFav == 1 && isFollow == 1) {
                    holder.favOrFansStatus.text = getString(R.string.follow_each)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.mediumTextColor))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                    holder.favOrFansStatus.isEnabled = false
                } else if (isFav == 1) {
                    holder.favOrFansStatus.text = getString(R.string.followed)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.mediumTextColor))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                    holder.favOrFansStatus.isEnabled = false
                } else if (isFollow == 1) {
                    holder.favOrFansStatus.text = getString(R.string.follow)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.white))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_solid_333_radius_50)
                    holder.favOrFansStatus.isEnabled = true
                    // The tap follows back through user-fav/create and restyles the button once
                    // the server agrees.
                    holder.favOrFansStatus.onClick(FansAdapterFollowClick(this@FansAdapter, holder, this))
                }
                holder.itemView.onClick { HomePageActivity.to(this@FansAndFavActivity, uid) }
            }
        }

        override fun onViewRecycled(holder: FavViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.favOrFansStatus)
        }
    }

    /**
     * Binds visitorList rows with the same layout. The status button is made visible in every
     * branch, and every row that is not followed gets an enabled follow button.
     */
    inner class VisitorAdapter : RecyclerView.Adapter<FavViewHolder>() {
        internal val activity get() = this@FansAndFavActivity
        private val inflater = LayoutInflater.from(this@FansAndFavActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FavViewHolder(inflater.inflate(R.layout.item_fav_or_fans, parent, false))

        override fun getItemCount() = visitorList.size

        override fun onBindViewHolder(holder: FavViewHolder, position: Int) {
            PressEffectUtil.addPressEffect(holder.favOrFansStatus)
            visitorList[position].run {
                ImageLoader.displayImage(this@FansAndFavActivity, avatar, holder.favOrFansAvatar, 84 * 2, 84 * 2)
                holder.favOrFansNickname.text = nickname
                holder.favOrFansAge.text = age.toString() + if (detailData.constellation.isNotEmpty()) "·${detailData.constellation}" else ""
                holder.favOrFansOnlineView.visibility = if (is_online == 1) View.VISIBLE else View.GONE
                if (detailData.job.isNotEmpty()) {
                    holder.favOrFansJob.visibility = View.VISIBLE
                    holder.favOrFansJob.maxWidth = Int.MAX_VALUE
                    holder.favOrFansJob.text = detailData.job
                    holder.favOrFansJob.postDelayed({
                        if (holder.favOrFansAge.width + holder.favOrFansJob.width + holder.favOrFansOnlineView.width + ScreenUtil.dp2px(2) > holder.favOrFansBaseInfoLayout.width) {
                            holder.favOrFansJob.maxWidth = holder.favOrFansBaseInfoLayout.width - holder.favOrFansAge.width - holder.favOrFansOnlineView.width - ScreenUtil.dp2px(2)
                        }
                    }, 400)
                } else {
                    holder.favOrFansJob.visibility = View.GONE
                }
                holder.favOrFansInfo.visibility = if (ChannelLibrary.isAbroad() || distance_text.isEmpty()) View.GONE else View.VISIBLE
                holder.favOrFansInfo.text = distance_text
                // Mutual follow and followed-only are both disabled. The final else covers every
                // other flag combination, including neither flag set, so each row ends with a
                // defined button state.
                if (isFav == 1 && isFollow == 1) {
                    holder.favOrFansStatus.visibility = View.VISIBLE
                    holder.favOrFansStatus.text = getString(R.string.follow_each)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.mediumTextColor))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                    holder.favOrFansStatus.isEnabled = false
                } else if (isFav == 1) {
                    holder.favOrFansStatus.visibility = View.VISIBLE
                    holder.favOrFansStatus.text = getString(R.string.followed)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.mediumTextColor))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_stroke_ddd_radius_100)
                    holder.favOrFansStatus.isEnabled = false
                } else {
                    holder.favOrFansStatus.visibility = View.VISIBLE
                    holder.favOrFansStatus.text = getString(R.string.follow)
                    holder.favOrFansStatus.setTextColor(ContextCompat.getColor(this@FansAndFavActivity, R.color.white))
                    holder.favOrFansStatus.background = getDrawable(R.drawable.bg_solid_333_radius_50)
                    holder.favOrFansStatus.isEnabled = true
                    // Tapping follows the visitor through VisitorAdapterFollowClick, which
                    // receives the adapter, the holder and the bound user.
                    holder.favOrFansStatus.onClick(VisitorAdapterFollowClick(this@VisitorAdapter, holder, this))
                }
                holder.itemView.onClick { HomePageActivity.to(this@FansAndFavActivity, uid) }
            }
        }

        override fun onViewRecycled(holder: FavViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.favOrFansStatus)
        }
    }

    /**
     * Spends through coin/use-service with type "visit". Only a successful response clears
     * showVipMask and fades the mask. On failure the mask stays in place.
     */
    fun seeVisitor() {
        post(this, "coin/use-service").addParam("type", "visit")
            .start { response: BaseResponseEntity ->
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    showVipMask = false
                    showVisitor()
                }
            }
    }

    private fun showVisitor() {
        // Fades the mask to transparent over 400 ms. The alpha reset at the end means later shows
        // start fully opaque.
        findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout).animate().alpha(0f).setDuration(400).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout).alpha = 1f
                // The final visibility is recomputed when the animation ends, not when it starts.
                // The mask stays only if the user is still on the visitor page and showVipMask is
                // still true; otherwise it becomes INVISIBLE.
                findViewById<LinearLayout>(R.id.fansAndFavOpenVipLayout).visibility = if (showVipMask && current == 2) View.VISIBLE else View.INVISIBLE
            }
        }).start()
    }
}
