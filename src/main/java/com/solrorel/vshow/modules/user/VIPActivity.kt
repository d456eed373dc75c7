/*
 * Shows two membership pages, SVIP and VIP, in a two-page ViewPager. Each page is a vertical list
 * with a header first (user avatar, status and a grid of terms to buy) and then one row per
 * privilege. onCreate reads an optional inviter extra, computes the grid cell sizes and builds the
 * views, then requests "user/info"; its vip_buy_data fills vipList, and setData resolves
 * svipIndex, vipIndex and the selected terms before the adapters are notified. Every adapter reads
 * the shared vipList through svipIndex or vipIndex, and a page change listener keeps the
 * indicator, tab colours and open button in step with the current page.
 */
package com.solrorel.vshow.modules.user

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.VIPModel
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RoundImageView

import kotlinx.android.synthetic.main.activity_vip.*
import kotlinx.android.synthetic.main.item_svip_privilege.view.*
import kotlinx.android.synthetic.main.item_svip_term.view.*
import kotlinx.android.synthetic.main.item_vip_privilege.view.*
import kotlinx.android.synthetic.main.item_vip_term.view.*
import kotlinx.android.synthetic.main.layout_svip_header.view.*
import kotlinx.android.synthetic.main.layout_vip_header.view.*

class VIPActivity : RootActivity() {

    // Each page of vipViewpager is one of these lists, built in code rather than inflated; page 0
    // holds SVIP and page 1 holds VIP.
    private lateinit var vipRecyclerView: RecyclerView
    private lateinit var svipRecyclerView: RecyclerView
    private lateinit var svipAdapter: SVIPAdapter
    private lateinit var vipAdapter: VIPAdapter
    // Distance the indicator moves per page, 121dp in pixels, so page 1 sits exactly one tabSize
    // to the right of page 0.
    private val tabSize = ScreenUtil.dp2px(121)
    // Positions in vipList of the SVIP and VIP entries; they start at 0 and 1 and are replaced in
    // setData only when a title matches.
    var svipIndex = 0
    var vipIndex = 1
    // Stays empty unless the launching intent carries a non-zero inviter id, in which case it
    // holds that id as text.
    var inviter = ""
    var vipList = arrayListOf<VIPModel.VIPTypeData>()
    lateinit var svipTermAdapter: SVIPTermAdapter
    lateinit var vipTermAdapter: VIPTermAdapter
    // Highest numeric level found across vipList; setData can only raise it from its start of 0.
    private var vipLevel = 0
    // Index of the term cell drawn as selected on each page; -1 selects none until setData copies
    // the server's selected value.
    var svipSelectedPosition = -1
    var vipSelectedPosition = -1
    // Cell size and span count for both term grids; header and term view holders read it in their
    // init blocks, so it must be set before any of them is created.
    lateinit var attributes: OtherUtil.GridViewItemAttributes
    // Index 0 is the SVIP colour and index 1 the VIP colour, matching ViewPager page positions so
    // colors[position] can be used directly.
    private lateinit var colors: Array<Int>
    // Last page passed to onPageSelected that differed from the stored value; decides whether the
    // indicator snaps at once.
    private var pageScrolledPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is optional; an id of 0 leaves inviter empty, as if no inviter had been
        // passed.
        if (intent.hasExtra("inviter")) {
            val inviterId = intent.getIntExtra("inviter", 0)
            inviter = if (inviterId == 0) "" else inviterId.toString()
        }
        setContentView(R.layout.activity_vip)
        // Resolved once here because the page listener blends between these two values on every
        // scroll frame.
        colors = arrayOf(resources.getColor(R.color.svip), resources.getColor(R.color.vip))
        // Available width is the screen width minus 24dp; 104dp, 4dp and 3 are passed through as
        // given, and the result sizes the term grids.
        attributes = OtherUtil.calcGridViewItemAttributes(resources.displayMetrics.widthPixels - ScreenUtil.dp2px(24), ScreenUtil.dp2px(104), ScreenUtil.dp2px(4), 3)
        // initView must run before initData so the adapters exist when the network callback
        // notifies them.
        initView()
        UserHelper.uploadDeviceInfo(this)
        initData()
        // Added here and removed again in onDestroy.
        PressEffectUtil.addPressEffect(vipBack)
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(vipBack)
    }

    private fun initView() {
        (vipTopLine.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        vipBack.onClick { finish() }
        // Tab taps only change the page; colours and indicator are then updated by the page change
        // listener below.
        vipSVIPTab.onClick { vipViewpager.currentItem = 0 }
        vipVIPTab.onClick { vipViewpager.currentItem = 1 }
        // Two separate lists are built so each page keeps its own view and scroll state.
        svipRecyclerView = initRecyclerView()
        vipRecyclerView = initRecyclerView()
        svipAdapter = SVIPAdapter()
        vipAdapter = VIPAdapter()
        svipRecyclerView.adapter = svipAdapter
        vipRecyclerView.adapter = vipAdapter
        // Hands out the two prebuilt lists instead of creating views, so a destroyed page's list
        // is removed from the container and the same instance is added back when the page is
        // needed again.
        vipViewpager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Position 0 maps to the SVIP list and every other position to the VIP list.
                val view = if (position == 0) svipRecyclerView else vipRecyclerView
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View?)
            }

            // Fixed at two, matching the two tabs and the two entries in colors.
            override fun getCount(): Int {
                return 2
            }
        }
        // The page listener is attached only after this block, so setting currentItem here fires
        // no callback and the tab styling is applied by hand. A position of 0 picks SVIP and any
        // other value picks VIP.
        if (intent.hasExtra("position")) {
            val position = intent.getIntExtra("position", 0)
            if (position == 0) {
                vipViewpager.currentItem = 0
                vipSVIPTab.setTextColor(resources.getColor(R.color.svip))
                vipVIPTab.setTextColor(Color.parseColor("#B3E5EBFB"))
                vipOpen.setBackgroundResource(R.drawable.bg_solid_fff35d_to_ffeb9a_radius_100)
            } else {
                vipViewpager.currentItem = 1
                vipSVIPTab.setTextColor(Color.parseColor("#B3FFEB9A"))
                vipVIPTab.setTextColor(resources.getColor(R.color.vip))
                vipOpen.setBackgroundResource(R.drawable.bg_solid_ffffff_to_dce0ff_radius_100)
            }
            // For position 1 this shifts the indicator by one tabSize and tints it with colors[1].
            vipIndicator.translationX = (position * tabSize).toFloat()
            vipIndicator.backgroundTintList = ColorTintUtil.getColorTintFromColor(colors[position])
        }
        vipViewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Offsets of exactly 0 and 1 are skipped. The resting position and colour are set
                // once scrolling goes idle instead. For example, position 0 at offset 0.5 moves the
                // indicator by 60.5dp and blends the colour halfway from SVIP to VIP.
                if (positionOffset > 0 && positionOffset < 1) {
                    vipIndicator.translationX = position * tabSize + positionOffset * tabSize
                    // From position 0 the offset is the share of page 1 on screen, so 0.25 gives a
                    // colour a quarter of the way from SVIP to VIP; any other position blends from
                    // VIP toward SVIP instead.
                    val color = if (position == 0) ArgbEvaluator().evaluate(positionOffset, colors[0], colors[1]) as Int
                    else ArgbEvaluator().evaluate(positionOffset, colors[1], colors[0]) as Int
                    vipIndicator.backgroundTintList = ColorTintUtil.getColorTintFromColor(color)
                }
            }

            // If the selected page equals the stored one, the indicator snaps there at once;
            // otherwise only the stored page changes, and the scroll frames plus the idle snap
            // below place the indicator.
            override fun onPageSelected(position: Int) {
                if (pageScrolledPosition == position) {
                    vipIndicator.translationX = (position * tabSize).toFloat()
                } else {
                    pageScrolledPosition = position
                }
                if (position == 0) {
                    vipSVIPTab.setTextColor(resources.getColor(R.color.svip))
                    vipVIPTab.setTextColor(Color.parseColor("#B3E5EBFB"))
                    vipOpen.setBackgroundResource(R.drawable.bg_solid_fff35d_to_ffeb9a_radius_100)
                } else {
                    vipSVIPTab.setTextColor(Color.parseColor("#B3FFEB9A"))
                    vipVIPTab.setTextColor(resources.getColor(R.color.vip))
                    vipOpen.setBackgroundResource(R.drawable.bg_solid_ffffff_to_dce0ff_radius_100)
                }
                // Skipped while vipList has fewer than two entries, for example before the request
                // returns. Level "0" of the entry at the page position shows open_now and any
                // other level renew_now.
                if (vipList.size > 1) {
                    if (vipList[position].vip_dta.level == "0") {
                        vipOpen.text = resources.getText(R.string.open_now)
                    } else {
                        vipOpen.text = resources.getText(R.string.renew_now)
                    }
                }
                // The tint is set to the final page colour here too, so a jump between pages still
                // ends with the right colour.
                vipIndicator.backgroundTintList = ColorTintUtil.getColorTintFromColor(colors[position])
            }

            override fun onPageScrollStateChanged(state: Int) {
                // With currentItem 1 the indicator lands at exactly one tabSize and takes
                // colors[1], clearing any partial offset left by the last scroll frame.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    val current = vipViewpager.currentItem
                    vipIndicator.translationX = (current * tabSize).toFloat()
                    vipIndicator.backgroundTintList = ColorTintUtil.getColorTintFromColor(colors[current])
                }
            }
        })
        // The open button's click handling is given this activity.
        vipOpen.onClick(VipOpenClickListener(this))
    }

    // Builds a full-size vertical list with no over-scroll glow and the item decoration; called
    // once for each page.
    private fun initRecyclerView(): RecyclerView {
        val recyclerView = RecyclerView(this)
        recyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.addItemDecoration(RecyclerViewItemDecoration())
        return recyclerView
    }

    // Requests user info limited to vip_buy_data. On NO_ERROR it replaces vipList wholesale and
    // refreshes both pages; any other error code leaves the list and screen as they were.
    fun initData() {
        post("user/info")
                .addParam("infos", Apis.getApiUserInfo("vip_buy_data"))
                .start(VIPModel::class.java) { data ->
                    if (data.requestErrorCode == ErrorCode.NO_ERROR) {
                        vipList = data.vip_buy_data
                        // With fewer than two entries, setData is not run and neither page is
                        // notified.
                        if (vipList.size > 1) {
                            // setData must run before notifying, since binding reads the indices
                            // and selected positions it sets.
                            setData()
                            svipAdapter.notifyDataSetChanged()
                            vipAdapter.notifyDataSetChanged()
                            // The label follows the page on screen: level "0" gives open_now and
                            // any other value renew_now.
                            vipOpen.text = if (vipList[vipViewpager.currentItem].vip_dta.level == "0") {
                                resources.getText(R.string.open_now)
                            } else {
                                resources.getText(R.string.renew_now)
                            }
                        }
                    }
                }
    }

    // Finds the SVIP and VIP entries by title and keeps the highest level the user holds.
    private fun setData() {
        // Titles are compared with localized strings, so an entry matching neither leaves both
        // indices unchanged.
        vipList.forEachIndexed { index, vipTypeData ->
            if (vipTypeData.title == getString(R.string.svip)) {
                svipIndex = index
            } else if (vipTypeData.title == getString(R.string.vip)) {
                vipIndex = index
            }
            // Empty levels are skipped before toInt; for example levels "0", "2" and "1" leave
            // vipLevel at 2.
            if (vipTypeData.vip_dta.level.isNotEmpty() && vipTypeData.vip_dta.level.toInt() > vipLevel) {
                vipLevel = vipTypeData.vip_dta.level.toInt()
            }
        }
        // Copies each page's server-chosen term index, so the matching term cell binds as
        // selected.
        svipSelectedPosition = vipList[svipIndex].selected
        vipSelectedPosition = vipList[vipIndex].selected
    }

    // SVIP page list: position 0 is the header, and each later position p shows privilegeList[p -
    // 1] of vipList[svipIndex].
    private inner class SVIPAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(this@VIPActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0)
                SVIPHeaderViewHolder(inflater.inflate(R.layout.layout_svip_header, parent, false)) else SVIPViewHolder(inflater.inflate(R.layout.item_svip_privilege, parent, false))
        }

        override fun getItemCount(): Int {
            // An empty list gives no rows, so nothing binds before data arrives; otherwise one
            // header plus one row per privilege, so 5 privileges give 6 rows.
            return if (vipList.isEmpty()) 0 else vipList[svipIndex].privilegeList.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SVIPHeaderViewHolder) {
                val vipDta = vipList[svipIndex].vip_dta
                ImageLoader.displayImage(this@VIPActivity, vipDta.avatar, holder.svipHeaderAvatar, 168, 168)
                ImageLoader.displayImage(this@VIPActivity, vipDta.icon, holder.svipHeaderIcon)
                holder.svipHeaderNickname.text = vipDta.nickname
                holder.svipPrivilegeTitle.text = vipList[svipIndex].sub_title
                // Level "0" shows the open hint and open price and hides the due date; any other
                // level shows end_time instead.
                if (vipDta.level == "0") {
                    holder.svipHeaderOpenHint.visibility = View.VISIBLE
                    holder.svipHeaderSavings.visibility = View.VISIBLE
                    holder.svipHeaderDueDate.visibility = View.GONE
                    holder.svipHeaderOpenHint.text = vipList[svipIndex].open_text
                    holder.svipHeaderSavings.text = vipList[svipIndex].open_price
                } else {
                    holder.svipHeaderOpenHint.visibility = View.GONE
                    holder.svipHeaderSavings.visibility = View.GONE
                    holder.svipHeaderDueDate.visibility = View.VISIBLE
                    holder.svipHeaderDueDate.text = vipDta.end_time
                }
                // Rebinding the header also refreshes the term grid inside it, which reads the
                // same SVIP entry and svipSelectedPosition.
                svipTermAdapter.notifyDataSetChanged()
            } else if (holder is SVIPViewHolder) {
                val privilegeData = vipList[svipIndex].privilegeList[position - 1]
                ImageLoader.displayImage(this@VIPActivity, privilegeData.icon, holder.itemSVIPPrivilegeIcon)
                holder.itemSVIPPrivilegeTitle.text = privilegeData.name
                holder.itemSVIPPrivilegeSubTitle.text = privilegeData.intro
                // A have of 0 hides the content but keeps its space and dims title and subtitle;
                // any other value shows sub_intro in full colours.
                if (privilegeData.have == 0) {
                    holder.itemSVIPPrivilegeContent.visibility = View.INVISIBLE
                    holder.itemSVIPPrivilegeTitle.setTextColor(Color.parseColor("#66FFEB9A"))
                    holder.itemSVIPPrivilegeSubTitle.setTextColor(resources.getColor(R.color.mediumTextColor))
                } else {
                    holder.itemSVIPPrivilegeContent.visibility = View.VISIBLE
                    holder.itemSVIPPrivilegeContent.text = privilegeData.sub_intro
                    holder.itemSVIPPrivilegeTitle.setTextColor(resources.getColor(R.color.svip))
                    holder.itemSVIPPrivilegeSubTitle.setTextColor(Color.WHITE)
                }
            }
        }

        /**
         * Type 0 is the header at position 0 and 1 every privilege row; onCreateViewHolder picks
         * layouts by these values.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }
    }

    // Same structure as SVIPAdapter for the VIP page, reading vipList[vipIndex] with the VIP
    // layouts and colours.
    private inner class VIPAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(this@VIPActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0)
                VIPHeaderViewHolder(inflater.inflate(R.layout.layout_vip_header, parent, false)) else VIPViewHolder(inflater.inflate(R.layout.item_vip_privilege, parent, false))
        }

        override fun getItemCount(): Int {
            // Same counting as the SVIP page: one header plus one row per VIP privilege, or 0
            // while vipList is empty.
            return if (vipList.isEmpty()) 0 else vipList[vipIndex].privilegeList.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is VIPHeaderViewHolder) {
                val vipDta = vipList[vipIndex].vip_dta
                ImageLoader.displayImage(this@VIPActivity, vipDta.avatar, holder.vipHeaderAvatar, 168, 168)
                ImageLoader.displayImage(this@VIPActivity, vipDta.icon, holder.vipHeaderIcon)
                holder.vipHeaderNickname.text = vipDta.nickname
                holder.vipPrivilegeTitle.text = vipList[vipIndex].sub_title
                if (vipDta.level == "0") {
                    holder.vipHeaderOpenHint.visibility = View.VISIBLE
                    holder.vipHeaderSavings.visibility = View.VISIBLE
                    holder.vipHeaderDueDate.visibility = View.GONE
                    holder.vipHeaderOpenHint.text = vipList[vipIndex].open_text
                    holder.vipHeaderSavings.text = vipList[vipIndex].open_price
                } else {
                    holder.vipHeaderOpenHint.visibility = View.GONE
                    holder.vipHeaderSavings.visibility = View.GONE
                    holder.vipHeaderDueDate.visibility = View.VISIBLE
                    holder.vipHeaderDueDate.text = vipDta.end_time
                }
                // Keeps the VIP term grid in step with the header it sits in.
                vipTermAdapter.notifyDataSetChanged()
            } else if (holder is VIPViewHolder) {
                val privilegeData = vipList[vipIndex].privilegeList[position - 1]
                ImageLoader.displayImage(this@VIPActivity, privilegeData.icon, holder.itemVIPPrivilegeIcon)
                holder.itemVIPPrivilegeTitle.text = privilegeData.name
                holder.itemVIPPrivilegeSubTitle.text = privilegeData.intro
                // A have of 0 hides the content and dims the text; any other value shows
                // sub_intro.
                if (privilegeData.have == 0) {
                    holder.itemVIPPrivilegeContent.visibility = View.INVISIBLE
                    holder.itemVIPPrivilegeTitle.setTextColor(Color.parseColor("#66E5EBFB"))
                    holder.itemVIPPrivilegeSubTitle.setTextColor(resources.getColor(R.color.mediumTextColor))
                } else {
                    holder.itemVIPPrivilegeContent.visibility = View.VISIBLE
                    holder.itemVIPPrivilegeContent.text = privilegeData.sub_intro
                    holder.itemVIPPrivilegeTitle.setTextColor(resources.getColor(R.color.vip))
                    holder.itemVIPPrivilegeSubTitle.setTextColor(Color.WHITE)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }
    }

    // Grid of terms inside the SVIP header, one cell per productList item of vipList[svipIndex].
    // It is only created by a header holder, and a header only exists once vipList has entries, so
    // getItemCount never meets an empty list.
    inner class SVIPTermAdapter : RecyclerView.Adapter<SVIPTermViewHolder>() {

        private val inflater = LayoutInflater.from(this@VIPActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SVIPTermViewHolder {
            val view = inflater.inflate(R.layout.item_svip_term, parent, false)
            return SVIPTermViewHolder(view)
        }

        override fun getItemCount(): Int {
            return vipList[svipIndex].productList.size
        }

        override fun onBindViewHolder(holder: SVIPTermViewHolder, position: Int) {
            val productData = vipList[svipIndex].productList[position]
            // Selection is drawn through the cell's selected state; only the cell whose position
            // equals svipSelectedPosition is selected, and -1 selects none.
            holder.itemView.isSelected = svipSelectedPosition == position
            holder.itemTerm.text = productData.name
            // Currency symbol and price are joined as text, so a symbol "$" with price "9.99"
            // gives "$9.99".
            holder.itemTermPrice.text = productData.cu_symbol + productData.price
            // Old price and discount hint are hidden when their strings are empty; the hot label
            // shows only when is_hot is 1.
            holder.itemTermOldPrice.visibility = if (productData.or_price.isNotEmpty()) View.VISIBLE else View.GONE
            holder.itemTermOldPrice.text = productData.cu_symbol + productData.or_price
            holder.preferentialHint.visibility = if (productData.discount.isNotEmpty()) View.VISIBLE else View.GONE
            holder.preferentialHint.text = productData.discount
            holder.itemTermLabel.visibility = if (productData.is_hot == 1) View.VISIBLE else View.GONE
            // The position is rewritten on every bind, since recycled cells carry the tag of their
            // last bind.
            holder.itemView.tag = position
        }
    }

    // Same as SVIPTermAdapter for the VIP header, reading vipList[vipIndex] and
    // vipSelectedPosition.
    inner class VIPTermAdapter : RecyclerView.Adapter<VIPTermViewHolder>() {

        private val inflater = LayoutInflater.from(this@VIPActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPTermViewHolder {
            val view = inflater.inflate(R.layout.item_vip_term, parent, false)
            return VIPTermViewHolder(view)
        }

        override fun getItemCount(): Int {
            return vipList[vipIndex].productList.size
        }

        override fun onBindViewHolder(holder: VIPTermViewHolder, position: Int) {
            val productData = vipList[vipIndex].productList[position]
            // Only the cell at vipSelectedPosition is selected; -1 selects none.
            holder.itemView.isSelected = vipSelectedPosition == position
            holder.itemTerm.text = productData.name
            holder.itemTermPrice.text = productData.cu_symbol + productData.price
            holder.itemTermOldPrice.visibility = if (productData.or_price.isNotEmpty()) View.VISIBLE else View.GONE
            holder.itemTermOldPrice.text = productData.cu_symbol + productData.or_price
            holder.preferentialHint.visibility = if (productData.discount.isNotEmpty()) View.VISIBLE else View.GONE
            holder.preferentialHint.text = productData.discount
            holder.itemTermLabel.visibility = if (productData.is_hot == 1) View.VISIBLE else View.GONE
            holder.itemView.tag = position
        }
    }

    // Holds the SVIP header views. Its init builds the term grid and puts a new SVIPTermAdapter
    // into svipTermAdapter each time a header holder is created, so the field always points at the
    // grid of the latest header.
    inner class SVIPHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val svipHeaderAvatar: RoundImageView = itemView.svipHeaderAvatar
        val svipHeaderNickname: TextView = itemView.svipHeaderNickname
        val svipHeaderOpenHint: TextView = itemView.svipHeaderOpenHint
        val svipHeaderSavings: TextView = itemView.svipHeaderSavings
        val svipHeaderDueDate: TextView = itemView.svipHeaderDueDate
        val svipHeaderIcon: ImageView = itemView.svipHeaderIcon
        val svipProductList: RecyclerView = itemView.svipProductList
        val svipPrivilegeTitle: TextView = itemView.svipPrivilegeTitle

        init {
            svipHeaderSavings.typeface = FontsUtil.centuryGothicBold
            // Span count comes from attributes, so the number of columns matches the cell width
            // set in the term holders.
            svipProductList.layoutManager = GridLayoutManager(this@VIPActivity, attributes.spanCount)
            svipProductList.addItemDecoration(SvipHeaderItemDecoration(this))
            svipTermAdapter = SVIPTermAdapter()
            svipProductList.adapter = svipTermAdapter
        }
    }

    // VIP counterpart of SVIPHeaderViewHolder; each new instance replaces vipTermAdapter in the
    // same way.
    inner class VIPHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vipHeaderAvatar: RoundImageView = itemView.vipHeaderAvatar
        val vipHeaderNickname: TextView = itemView.vipHeaderNickname
        val vipHeaderOpenHint: TextView = itemView.vipHeaderOpenHint
        val vipHeaderSavings: TextView = itemView.vipHeaderSavings
        val vipHeaderDueDate: TextView = itemView.vipHeaderDueDate
        val vipHeaderIcon: ImageView = itemView.vipHeaderIcon
        val vipProductList: RecyclerView = itemView.vipProductList
        val vipPrivilegeTitle: TextView = itemView.vipPrivilegeTitle

        init {
            vipHeaderSavings.typeface = FontsUtil.centuryGothicBold
            // Same span count as the SVIP grid, taken from attributes.
            vipProductList.layoutManager = GridLayoutManager(this@VIPActivity, attributes.spanCount)
            vipProductList.addItemDecoration(VipHeaderItemDecoration(this))
            vipTermAdapter = VIPTermAdapter()
            vipProductList.adapter = vipTermAdapter
        }
    }

    // Rows for the SVIP privileges, bound by SVIPAdapter for every position after the header.
    private inner class SVIPViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemSVIPPrivilegeIcon: ImageView = itemView.itemSVIPPrivilegeIcon
        val itemSVIPPrivilegeTitle: TextView = itemView.itemSVIPPrivilegeTitle
        val itemSVIPPrivilegeSubTitle: TextView = itemView.itemSVIPPrivilegeSubTitle
        val itemSVIPPrivilegeContent: TextView = itemView.itemSVIPPrivilegeContent
    }

    private inner class VIPViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemVIPPrivilegeIcon: ImageView = itemView.itemVIPPrivilegeIcon
        val itemVIPPrivilegeTitle: TextView = itemView.itemVIPPrivilegeTitle
        val itemVIPPrivilegeSubTitle: TextView = itemView.itemVIPPrivilegeSubTitle
        val itemVIPPrivilegeContent: TextView = itemView.itemVIPPrivilegeContent
    }

    // One SVIP term cell; click handling is set once here, and the position it refers to is read
    // from the tag set in onBindViewHolder.
    inner class SVIPTermViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTerm: TextView = itemView.itemTerm
        val itemTermPrice: TextView = itemView.itemTermPrice
        val itemTermOldPrice: TextView = itemView.itemTermOldPrice
        val preferentialHint: TextView = itemView.preferentialHint
        val itemTermLabel: ImageView = itemView.itemTermLabel

        init {
            // Cells are square: width and height are both attributes.itemWidth, applied before the
            // grid lays them out.
            itemView.layoutParams = RecyclerView.LayoutParams(attributes.itemWidth, attributes.itemWidth)
            itemTermPrice.typeface = FontsUtil.centuryGothicBold
            itemTermOldPrice.typeface = FontsUtil.centuryGothicBold
            // This adds strike-through to the paint flags, so the old price is drawn crossed out.
            itemTermOldPrice.paint.flags = itemTermOldPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            // The click listener is given the holder itself, whose itemView tag holds the bound
            // position.
            itemView.onClick(SvipTermClickListener(this))
        }
    }

    inner class VIPTermViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Reads the VIP view ids but exposes the same property names as SVIPTermViewHolder, so
         * both term adapters bind with the same code.
         */
        val itemTerm: TextView = itemView.itemVIPTerm
        val itemTermPrice: TextView = itemView.itemVIPTermPrice
        val itemTermOldPrice: TextView = itemView.itemVIPTermOldPrice
        val preferentialHint: TextView = itemView.preferentialVIPHint
        val itemTermLabel: ImageView = itemView.itemVIPTermLabel

        init {
            // Square cells of attributes.itemWidth, the same size as the SVIP grid.
            itemView.layoutParams = RecyclerView.LayoutParams(attributes.itemWidth, attributes.itemWidth)
            itemTermPrice.typeface = FontsUtil.centuryGothicBold
            itemTermOldPrice.typeface = FontsUtil.centuryGothicBold
            // This adds strike-through to the paint flags, so the old price is drawn crossed out.
            itemTermOldPrice.paint.flags = itemTermOldPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            itemView.onClick(VipTermClickListener(this))
        }
    }
}
