/*
 * Shows a paged list of interaction records fetched from "user/interactive-list" and lets the user
 * open the item each record refers to. initView sets up the drawables, list callbacks and adapter,
 * and onLazyLoad then reads uid and type from the arguments before scrolling to the top. Refresh,
 * load-more, fast-scroll completion and a successful history clear all change page and call
 * getDataFromServer. The server callback merges results into interactLit, which InteractAdapter
 * reads directly, and then sets the list's load status. Tapping a row opens a detail screen and
 * marks the record read locally.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicInteractList
import com.solrorel.vshow.modules.dynamic.DynamicDetailActivity
import com.solrorel.vshow.modules.dynamic.MomentDetailActivity
import com.solrorel.vshow.modules.party.DateDetailActivity
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_dynamic_child.*

class DynamicInteractFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_dynamic_child
    // Bundle.getInt gives 0 when the "uid" argument is missing.
    private var uid: Int = 0
    // Sent as the "type" parameter of every list request; it stays empty when the argument is
    // absent.
    private var type: String = ""
    // This must run before the adapter binds any row, because binding uses heartDrawable and
    // roseDrawable and lateinit fields throw if they are read unassigned.
    override fun initView() {
        heartDrawable =
            ContextCompat.getDrawable(context!!, R.drawable.tz_dt_zan)!!
        roseDrawable =
            ContextCompat.getDrawable(context!!, R.drawable.icon_rose)!!

        // setCompoundDrawables draws using the drawable's own bounds, so without these calls the
        // icons would have zero size and not appear.
        heartDrawable.setBounds(0, 0, heartDrawable.intrinsicWidth, heartDrawable.intrinsicHeight)

        roseDrawable.setBounds(0, 0, roseDrawable.intrinsicWidth, roseDrawable.intrinsicHeight)
        dynamicChildList.layoutManager = LinearLayoutManager(context)
        dynamicChildList.setFooterViewPadding(0, 0, 0, ScreenUtil.dp2px(56))
        dynamicChildList.isFocusableInTouchMode = false
        (dynamicChildList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // page is updated before the fetch so the request carries the new value. For example,
        // loading more while on page 2 sends page 3, and a refresh always sends page 1.
        dynamicChildList.setOnLoadStatusChangedListener { status: LoadStatus ->
            if (status == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (status == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }
        // Puts the list into the refreshing state and loads page 1, the same as a pull-to-refresh.
        dynamicChildList.setFastScrollToTopCompleteListener {
            page = 1
            dynamicChildList.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }
        interactAdapter = InteractAdapter()
        dynamicChildList.adapter = interactAdapter
    }

    override fun onLazyLoad() {
        // Arguments are read here and not in initView, so type is already set when the first page
        // is requested.
        arguments?.let {
            uid = it.getInt("uid")
            type = it.getString("type") ?: ""
        }

        dynamicChildList.fastScrollToTop()
    }

    fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh is allowed only when range is exactly 0f. Any Throwable, such as the
            // list view being unavailable, is swallowed, so the call then has no effect.
            dynamicChildList.isEnablePullToRefresh = range == 0f
        } catch (_: Throwable) {

        }
    }


    // The flow takes two steps: item 1 of the bottom sheet opens a confirmation dialog, and only
    // position 0 of that dialog sends the clear request.
    fun clearHistory() {
        val context = context!!
        BSheetDialog.Builder(context)
            .addItem(1, getString(R.string.clear_hd_message_history))
            .setOnItemClickListener {
                if (it == 1) {
                    SelectDialog.Builder(context)
                        .setMessage(R.string.clear_message_hint)
                        .setListener { position, _ ->
                            if (position == 0) {
                                post(this, "user/interactive-clear")
                                    .addParam("type", "interactive")
                                    .start { response: BaseResponseEntity ->
                                        if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                                            // After the server confirms the clear, the first page
                                            // is reloaded. That response replaces interactLit
                                            // because page is 1.
                                            page = 1
                                            getDataFromServer()
                                        }
                                    }
                            }
                        }
                        .build().show()
                }

            }
            .build().show()
    }

    // One-based page number of the most recent request. It only decreases on a refresh, a clear,
    // or a failed load-more.
    private var page = 1

    var loadStatus = LoadStatus.STATUS_NORMAL

    private lateinit var interactAdapter: InteractAdapter

    // Backing list for InteractAdapter. Pages are appended in order, and the list is cleared only
    // when a page-1 response succeeds, so a failed refresh keeps the old rows.
    private var interactLit = ArrayList<DynamicInteractList.Interact>()

    // 赞
    private lateinit var heartDrawable: Drawable

    // 玫瑰花
    private lateinit var roseDrawable: Drawable


    // All paging goes through this method. Callers set page first, and the callback works out both
    // the list contents and the status shown by the list.
    private fun getDataFromServer() {
        // For example, suppose a page-3 load-more is in flight and a refresh sets page to 1. The
        // page-3 reply then sees 3 != 1 and is ignored.
        val requestPage = page
        post(this, "user/interactive-list")
            .addParam("page", page)
            .addParam("type", type)
            .start(DynamicInteractList::class.java) { result: DynamicInteractList ->
                // A response for a page that is no longer the current one is dropped.
                if (requestPage != page) return@start
                var loadStatus = LoadStatus.STATUS_NORMAL
                // A null, finishing or destroyed activity ends the callback before any view or
                // list is touched.
                activity?.let {
                    if (it.isFinishing || it.isDestroyed) {
                        return@start
                    }
                } ?: return@start
                if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                    // The old rows are discarded only once a fresh page 1 has actually arrived.
                    if (page == 1) {
                        interactLit.clear()
                    }

                    result.interactList.also {
                        // A null or empty page means no more data. On page 1 this leaves the list
                        // empty, because it was already cleared.
                        if (it.isNullOrEmpty()) {
                            loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            interactLit.addAll(it)
                        }
                    }
                    interactAdapter.notifyDataSetChanged()
                } else {
                    // Stepping page back after a failed load-more means the next load-more asks
                    // for the same page again. For example, a failed page 3 returns page to 2, and
                    // the retry sends 3. Page 1 is never lowered.
                    if (page > 1) {
                        page--
                    }
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED
                }
                // The status is applied even when the page succeeds, which ends the list's
                // refreshing or loading-more state.
                dynamicChildList.loadStatus = loadStatus
            }
    }

    // This is an inner class so it can read the fragment's interactLit, drawables and strings. Its
    // inflater takes the fragment's context when initView creates it.
    inner class InteractAdapter : RecyclerView.Adapter<InteractViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InteractViewHolder {
            val itemView = inflater.inflate(R.layout.item_interact, parent, false)
            return InteractViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return interactLit.size
        }

        override fun onBindViewHolder(holder: InteractViewHolder, position: Int) {
            interactLit[position].let { interact ->
                val context = requireContext()
                // 用户头像
                ImageLoader.displayImage(context, interact.userInfo.avatar, holder.itemInteractAvatar)
                // A read_at of "0" marks the record unread. Both visibilities are set on every
                // bind because holders are recycled.
                if (interact.read_at == "0")
                    holder.itemInteractUnread.visibility = View.VISIBLE
                else
                    holder.itemInteractUnread.visibility = View.GONE

                // Video and image records both show the res_file thumbnail, and only video adds
                // the overlay view. Any other res_type hides both.
                when (interact.data.res_type) {
                    "video" -> {
                        holder.itemInteractImage.visibility = View.VISIBLE
                        holder.itemInteractVideo.visibility = View.VISIBLE
                        ImageLoader.displayImage(
                            context,
                            interact.data.res_file,
                            holder.itemInteractImage
                        )

                    }
                    "image" -> {
                        holder.itemInteractImage.visibility = View.VISIBLE
                        holder.itemInteractVideo.visibility = View.GONE
                        ImageLoader.displayImage(
                            context,
                            interact.data.res_file,
                            holder.itemInteractImage
                        )

                    }
                    else -> {
                        holder.itemInteractImage.visibility = View.GONE
                        holder.itemInteractVideo.visibility = View.GONE
                    }
                }
                holder.itemInteractNickname.text = interact.userInfo.nickname
                // A story comment shows the rose icon with a fixed label and the content below it.
                // Date and dynamic likes put the content into the heart-icon label and hide the
                // content view. Any other type shows only the content.
                when (interact.oper_type) {
                    "story_comment" -> {
                        holder.itemInteractLike.visibility = View.VISIBLE

                        holder.itemInteractLike.setCompoundDrawables(roseDrawable, null, null, null)
                        holder.itemInteractLike.text = getString(R.string.comment_story_tips)
                        holder.itemInteractContent.visibility = View.VISIBLE
                        holder.itemInteractContent.text = interact.content

                    }
                    "date_like" -> {
                        holder.itemInteractLike.visibility = View.VISIBLE
                        holder.itemInteractContent.visibility = View.GONE

                        holder.itemInteractLike.setCompoundDrawables(heartDrawable, null, null, null)
                        holder.itemInteractLike.text = interact.content
                    }
                    "dynamic_like" -> {
                        holder.itemInteractLike.visibility = View.VISIBLE
                        holder.itemInteractContent.visibility = View.GONE

                        holder.itemInteractLike.setCompoundDrawables(heartDrawable, null, null, null)
                        holder.itemInteractLike.text = interact.content
                    }
                    else -> {
                        holder.itemInteractLike.visibility = View.GONE
                        holder.itemInteractContent.visibility = View.VISIBLE
                        holder.itemInteractContent.text = interact.content
                    }
                }
                holder.itemInteractTime.text = interact.created_time

                // Opens HomePageActivity for the user who made the interaction.
                holder.itemInteractAvatar.onClick {
                    HomePageActivity.to(
                        context,
                        interact.userInfo.uid
                    )
                }

                // The target screen depends on data_type. Dynamic and date records also pass the
                // interaction id, story records pass only the item id, and any other type opens
                // nothing but is still marked read.
                holder.itemView.onClick {
                    if ("dynamic" == interact.data.data_type)
                        context.startActivity(
                            Intent(
                                context,
                                DynamicDetailActivity::class.java
                            )
                                .putExtra("interactId", interact.id)
                                .putExtra("id", interact.data.data_type_id)
                        )
                    if ("date" == interact.data.data_type) {
                        context.startActivity(
                            Intent(
                                context,
                                DateDetailActivity::class.java
                            )
                                .putExtra("interactId", interact.id)
                                .putExtra("id", interact.data.data_type_id)
                        )
                    }
                    if ("story" == interact.data.data_type) {
                        context.startActivity(
                            Intent(
                                context,
                                MomentDetailActivity::class.java
                            )
                                .putExtra("id", interact.data.data_type_id)
                        )
                    }
                    // Any value other than "0" counts as read, so the rebind triggered by
                    // notifyItemChanged hides the unread dot. The change is local to interactLit.
                    interact.read_at = System.currentTimeMillis().toString()
                    notifyItemChanged(position)

                }
            }
        }

    }

    // Views are looked up once per holder and reused on every bind. The class is nested rather
    // than inner, so it keeps no reference to the fragment.
    class InteractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemInteractAvatar: RoundImageView = itemView.findViewById(R.id.itemInteractAvatar)
        val itemInteractUnread: View = itemView.findViewById(R.id.itemInteractUnread)
        val itemInteractImage: RoundImageView = itemView.findViewById(R.id.itemInteractImage)
        val itemInteractVideo: ImageView = itemView.findViewById(R.id.itemInteractVideo)

        val itemInteractNickname: TextView = itemView.findViewById(R.id.itemInteractNickname)
        val itemInteractContent: TextView = itemView.findViewById(R.id.itemInteractContent)
        val itemInteractLike: TextView = itemView.findViewById(R.id.itemInteractLike)
        val itemInteractTime: TextView = itemView.findViewById(R.id.itemInteractTime)

    }

}
