/*
 * Shows a grid of avatars of users who liked a date post, loaded page by page from the
 * "dynamic/view" request. initView sets up the grid and a listener that reloads or pages on
 * load-status changes. onLazyLoad reads the "dateId" argument and fetches page 1, and refresh only
 * refetches once that id is set. getDataFromServer fills the shared likeList, which the inner
 * adapter reads directly, so every change to it is followed by notifyDataSetChanged.
 */
package com.solrorel.vshow.modules.party

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.fragment_date_like.*

class DateLikeFragment : BaseFragment() {

    private val likeList = ArrayList<Dynamic.LikeUser>()
    private lateinit var signUpAdapter: SignUpAdapter
    // One-based page number; it is raised before a load-more request and lowered again when that
    // request fails, so a retry asks for the same page.
    private var page = 1
    private var dateId = ""

    override val layoutId get() = R.layout.fragment_date_like

    override fun initView() {
        // The span count is the list width in pixels, so each item takes a fixed 40dp
        val screenWidth = ScreenUtil.screenWidth - ScreenUtil.dp2px(32)
        val layoutManager = GridLayoutManager(context, screenWidth)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Each item spans dp2px(40) of the pixel-wide span count; at density 3 on a 1080px
                // screen the count is 1080-96=984 and each item takes 120 spans, giving 8 avatars
                // per row.
                return ScreenUtil.dp2px(40)
            }

        }
        dateSignUpList.layoutManager = layoutManager
        dateSignUpList.isFocusableInTouchMode = false
        (dateSignUpList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        dateSignUpList.setEnablePullToRefresh(false)
        // A refresh restarts at page 1, while loading more moves to the next page before
        // requesting it.
        dateSignUpList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }
        signUpAdapter = SignUpAdapter()
        dateSignUpList.adapter = signUpAdapter
    }

    override fun onLazyLoad() {
        // Requires arguments to be set; if "dateId" is absent the current value is kept.
        dateId = arguments!!.getString("dateId", dateId)
        page = 1
        getDataFromServer()
    }

    fun refresh() {
        if (dateId.isNotEmpty()) {
            page = 1
            getDataFromServer()
        }
    }

    private fun getDataFromServer() {
        if (page == 1) {
            dateSignUpList.setEmptyText("")
        }
        // The page is captured when the request is sent, so the callback can compare it with the
        // page at reply time.
        val requestPage = page
        post(this, "dynamic/view")
            .addParam("id", dateId)
            .addParam("like-page", page)
            .start(DynamicDetail::class.java) {
                val currentStatus = LoadStatus.STATUS_NORMAL
                // Skips the reply once the fragment is detached, since its views may no longer
                // exist.
                if (!isAdded) return@start
                // A response for a page that a later refresh has replaced is dropped.
                if (requestPage != page) return@start
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Page 1 replaces the list rather than appending to it.
                    if (page == 1) {
                        likeList.clear()
                    }
                    val dataList = it.data.likeList
                    if (dataList.isNullOrEmpty()) {
                        if (page == 1) {
                            dateSignUpList.setEmptyText("")
                        }
                        dateSignUpList.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
                    } else {
                        dateSignUpList.setLoadStatus(currentStatus)
                        // Users already shown are filtered out by equality, so pages that overlap
                        // add no duplicate avatars.
                        likeList.addAll(dataList.filter { !likeList.contains(it) })
                        // After 400 ms, and only if the fragment is still attached, the list is
                        // put in the loading-more status, the status on which the listener
                        // requests the next page.
                        dateSignUpList.postDelayed({
                            if (isAdded) {
                                dateSignUpList.setLoadStatus(LoadStatus.STATUS_LOADING_MORE, true)
                            }
                        }, 400)
                    }
                    signUpAdapter.notifyDataSetChanged()
                } else {
                    // A failed later page rolls the counter back, for example from 3 to 2, while
                    // page 1 never goes below 1.
                    if (page > 1) {
                        page--
                    }
                    dateSignUpList.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
                }
            }
    }

    inner class SignUpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemLikeAvatar: RoundImageView = itemView.findViewById(R.id.itemLikeAvatar)
    }

    inner class SignUpAdapter : RecyclerView.Adapter<SignUpViewHolder>() {

        /**
         * The inflater comes from the host activity when the adapter is built in initView.
         */
        private val inflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                = SignUpViewHolder(inflater.inflate(R.layout.item_date_like, parent, false))

        override fun getItemCount() = likeList.size

        override fun onBindViewHolder(holder: SignUpViewHolder, position: Int) {
            val user = likeList[position]
            // The press effect added on every bind is removed in onViewRecycled, so a recycled
            // view does not keep it from its earlier item.
            PressEffectUtil.addPressEffect(holder.itemLikeAvatar)
            ImageLoader.displayImage(this@DateLikeFragment, user.avatar, holder.itemLikeAvatar, 168, 168)
            holder.itemLikeAvatar.onClick {
                // The user id is converted with toInt before opening that user's home page.
                HomePageActivity.to(context!!, user.uid.toInt())
            }
        }

        override fun onViewRecycled(holder: SignUpViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.itemLikeAvatar)
        }

    }

}
