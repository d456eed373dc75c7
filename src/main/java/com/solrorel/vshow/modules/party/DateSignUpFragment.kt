/*
 * Shows the paged list of users who signed up for one date, fetched from the date/apply-list
 * endpoint using the date id from the fragment arguments. Refresh, load-more and the
 * fast-scroll-to-top listener all change the shared page counter and then call getDataFromServer.
 * Its callback merges results into signUpList and reports a load status back to the list widget.
 * SignUpAdapter draws signUpList through SignUpViewHolder and sends row taps to the profile, chat,
 * photo viewer and report sheet. initView must run before any response arrives, because the
 * callback uses the adapter it creates.
 */
package com.solrorel.vshow.modules.party

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.SignUpList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_date_signup.*

class DateSignUpFragment : BaseFragment() {

    // Data behind SignUpAdapter. It is cleared only when a page-1 request succeeds; every other
    // successful page appends to it.
    private val signUpList = ArrayList<SignUpList.SignUp>()
    // 1-based number of the latest requested page. A refresh resets it, load-more raises it, and a
    // failed later page rolls it back.
    private var page = 1
    // Empty until onLazyLoad reads it from the arguments. It is sent as date_id on every request.
    private var dateId = ""

    override fun initView() {
        dateSignUpList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        dateSignUpList.isFocusableInTouchMode = false
        (dateSignUpList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // A refresh restarts at page 1. Load-more asks for the next page, so after the first load
        // it requests page 2.
        dateSignUpList.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    page = 1
                    getDataFromServer()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    ++page
                    getDataFromServer()
                }
                else -> { }
            }
        }

        // After a fast scroll to the top, the list goes into the refreshing state and reloads from
        // page 1.
        dateSignUpList.setFastScrollToTopCompleteListener {
            page = 1
            dateSignUpList.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            getDataFromServer()
        }
        signUpAdapter = SignUpAdapter()
        dateSignUpList.adapter = signUpAdapter
    }

    override fun onLazyLoad() {
        // If the argument is missing, the current dateId, initially empty, is kept.
        dateId = arguments!!.getString("dateId", dateId)
        dateSignUpList.fastScrollToTop()
    }

    // Pull-to-refresh is enabled only when range is exactly 0F; any other value turns it off. Any
    // exception thrown while setting it is ignored.
    fun onRangeChanged(range: Float) {
        try {
            dateSignUpList.setEnablePullToRefresh(range==0F)
        } catch (t: Throwable) {

        }
    }

    private fun getDataFromServer() {
        if (page == 1) {
            dateSignUpList.setEmptyText("")
        }
        // Kept so the callback can tell whether page changed while this request was in flight.
        val requestPage = page
        post(this, "date/apply-list")
            .addParam("date_id", dateId)
            .addParam("page", page)
            .start(SignUpList::class.java) {
                // The callback can arrive after the fragment is detached, so it stops before
                // touching any views.
                if (!isAdded) return@start
                // A response for a page that a later refresh has replaced is dropped.
                if (requestPage != page) return@start
                val loadStatus: LoadStatus
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (page == 1) {
                        signUpList.clear()
                    }
                    // A null or empty page ends paging with NO_MORE_DATA. On page 1 the list was
                    // cleared just above, so it shows as empty.
                    if (it.data == null || it.data.isEmpty()) {
                        if (page == 1) {
                            dateSignUpList.setEmptyText("")
                        }
                        loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        // skip entries that are already in the list
                        signUpList.addAll(it.data
                            .filter { data -> !signUpList.contains(data) })
                        loadStatus = LoadStatus.STATUS_NORMAL
                    }
                    signUpAdapter.notifyDataSetChanged()
                } else {
                    // Rolling back makes the next load-more retry the failed page. If page 3
                    // fails, page returns to 2 and the next load-more asks for 3 again. Page 1 is
                    // never lowered.
                    if (page > 1) {
                        --page
                    }
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED
                }
                // Every branch sets a status, which ends the list's refreshing or loading state.
                dateSignUpList.setLoadStatus(loadStatus)
        }
    }

    override val layoutId: Int get() = R.layout.fragment_date_signup

    // Assigned in initView. Any request callback that runs earlier would throw when it calls
    // notifyDataSetChanged.
    private lateinit var signUpAdapter: SignUpAdapter
    inner class SignUpAdapter : RecyclerView.Adapter<SignUpViewHolder>() {

        private val inflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignUpViewHolder
                = SignUpViewHolder(inflater.inflate(R.layout.item_sign_up, parent, false))

        override fun getItemCount(): Int {
            return signUpList.size
        }

        override fun onBindViewHolder(holder: SignUpViewHolder, position: Int) {
            val data = signUpList[position]
            // Press effects are added on every bind and removed in onViewRecycled, so each bind is
            // paired with a removal.
            PressEffectUtil.addPressEffect(holder.itemSignUpAvatar, holder.itemSignUpMore,
                    holder.itemSignUpChat, holder.itemSignUpPhoto)
            ImageLoader.displayImage(this@DateSignUpFragment, data.user_info.avatar,
                holder.itemSignUpAvatar, 168, 168)
            holder.itemSignUpNickname.text = data.user_info.nickname
            holder.itemSignUpTime.text = data.created_time
            // photos is a comma-separated string, and only its first entry is shown. For example,
            // "a.jpg,b.jpg" shows a.jpg, and an empty string hides the thumbnail.
            val photo = if (data.photos.isEmpty()) "" else data.photos.split(",").first()
            holder.itemSignUpPhoto.visibility = if (photo.isEmpty()) View.GONE else View.VISIBLE
            ImageLoader.displayImage(this@DateSignUpFragment, photo,
                holder.itemSignUpPhoto, ScreenUtil.dp2px(82), ScreenUtil.dp2px(82))
            holder.itemSignUpAvatar.onClick {
                HomePageActivity.to(context!!, data.user_info.uid)
            }
            holder.itemSignUpChat.onClick {
                ChatActivity.to(context!!, data.user_info.uid, data.user_info.avatar, data.user_info.nickname)
            }
            holder.itemSignUpPhoto.onClick {
                // The transition name is set on the tapped view before it is handed to
                // PhotoViewerActivity as the shared view.
                it.transitionName = "SignUpPhotoViewer"
                PhotoViewerActivity.to(activity as RootActivity, it,
                    photo, ScreenUtil.dp2px(82), ScreenUtil.dp2px(82))
            }
            holder.itemSignUpMore.onClick {
                more(data.user_info.uid, data.id)
            }
        }

        override fun onViewRecycled(holder: SignUpViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.itemSignUpAvatar, holder.itemSignUpMore,
                holder.itemSignUpChat, holder.itemSignUpPhoto)
        }

        /**
         * Builds a bottom sheet with one item, Report, whose id is 1. Choosing it opens
         * ReportActivity for this sign-up under the type date-apply, passing the applicant's uid.
         */
        fun more(createUserId: Int, signUpId: String) {

            val builder = BSheetDialog.Builder(context!!)
            builder.addItem(1, getString(R.string.report))
            builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                    override fun onItemClick(id: Int) {
                        if (id == 1) {
                            ReportActivity.to(context!!, "date-apply",
                                    signUpId, createUserId)
                        }
                    }
                })
                .build()
                .show()

        }

    }

    // Looks up the six row views once for each inflated item_sign_up layout, so binding never
    // searches the view tree.
    inner class SignUpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var itemSignUpAvatar: RoundImageView
        var itemSignUpNickname: TextView
        var itemSignUpTime: TextView
        var itemSignUpMore: ImageView
        var itemSignUpPhoto: ImageView
        var itemSignUpChat: TextView

        init {
            itemSignUpAvatar = itemView.findViewById(R.id.itemSignUpAvatar)
            itemSignUpNickname = itemView.findViewById(R.id.itemSignUpNickname)
            itemSignUpTime = itemView.findViewById(R.id.itemSignUpTime)
            itemSignUpMore = itemView.findViewById(R.id.itemSignUpMore)
            itemSignUpPhoto = itemView.findViewById(R.id.itemSignUpPhoto)
            itemSignUpChat = itemView.findViewById(R.id.itemSignUpChat)
        }

    }

}
