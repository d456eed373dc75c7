/*
 * Shows a paged list of apply messages loaded by posting to "user/interactive-list" with type
 * "apply_msg", and lets the user clear them through "user/interactive-clear". The mutable page
 * counter ties things together: the list's load-status listener and its fast-scroll-to-top
 * listener set it and call getDataFromServer, whose callback fills or extends signUpList and sets
 * the next load status. The inner ApplyAdapter binds signUpList into rows whose taps open a
 * profile, a chat, a photo viewer or a detail screen. onCreate calls no load itself; it calls
 * fastScrollToTop only after initView has registered the listeners that do.
 */
package com.solrorel.vshow.modules.message

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicInteractList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.dynamic.DynamicDetailActivity
import com.solrorel.vshow.modules.party.DateDetailActivity
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.activity_apply_date.*

class ApplyDateNoticeActivity : AppBarActivity() {
    // Looks up each row view of item_sign_up_notice once, so binding does not search the view tree
    // again.
    class SignUpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemSignUpUnread: View = itemView.findViewById<View>(R.id.itemSignUpUnread)
        var itemSignUpAvatar: RoundImageView = itemView.findViewById<RoundImageView>(R.id.itemSignUpAvatar)
        var itemSignUpNickname: TextView = itemView.findViewById<TextView>(R.id.itemSignUpNickname)
        var itemSignUpContent: TextView = itemView.findViewById<TextView>(R.id.itemSignUpContent)
        var itemSignUpTime: TextView = itemView.findViewById<TextView>(R.id.itemSignUpTime)
        var itemSignUpImage: RoundImageView = itemView.findViewById<RoundImageView>(R.id.itemSignUpImage)
        var itemSignUpPhoto: ImageView = itemView.findViewById<ImageView>(R.id.itemSignUpPhoto)
        var itemSignUpChat: TextView = itemView.findViewById<TextView>(R.id.itemSignUpChat)
    }

    // Backing data for ApplyAdapter; it changes only in a successful list response, which clears
    // it for page 1 and appends for later pages.
    private val signUpList = ArrayList<DynamicInteractList.Interact>()
    private lateinit var signUpAdapter: ApplyAdapter
    // Created in onCreate and read with !! in onDestroy, so it is non-null after onCreate.
    private var moreButton: ImageView? = null

    // Page of the most recent request; 1 means a refresh. If a request for page 3 fails, it drops
    // back to 2, so the next load-more asks for 3 again.
    var page: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_date)
        // The toolbar button is built in code at 40x44 dp, and tapping it opens the clear-history
        // flow.
        moreButton = ImageView(this)
        val layoutParams = ConstraintLayout.LayoutParams(ScreenUtil.dp2px(40), ScreenUtil.dp2px(44))
        moreButton!!.layoutParams = layoutParams
        moreButton!!.setPadding(ScreenUtil.dp2px(12), ScreenUtil.dp2px(12), ScreenUtil.dp2px(8), ScreenUtil.dp2px(12))
        moreButton!!.setImageResource(R.drawable.my_back_more)
        moreButton!!.onClick {
            //clear data
            clearHistory()
        }
        setExtraButtonLayout(moreButton!!)
        setTitle(getString(R.string.apply_message))
        initView()
        // Must follow initView, because the listeners that react to this scroll are registered
        // there.
        dateSignUpList.fastScrollToTop()
        PressEffectUtil.addPressEffect(moreButton!!)
    }

    override fun onDestroy() {
        // Pairs with the addPressEffect call at the end of onCreate.
        PressEffectUtil.removePressEffect(moreButton!!)
        super.onDestroy()
    }

    private fun initView() {
        dateSignUpList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        dateSignUpList.isFocusableInTouchMode = false

        (dateSignUpList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Refreshing restarts at page 1; loading more moves page forward before the request, and
        // getDataFromServer undoes that if the request fails.
        dateSignUpList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                page++
                getDataFromServer()
            }
        }

        // After a fast scroll to the top, the list is put into the refreshing state and page 1 is
        // reloaded.
        dateSignUpList.setFastScrollToTopCompleteListener {
            page = 1
            dateSignUpList.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }


        // The adapter reads signUpList directly, so updating the list and calling notify keeps the
        // two in step.
        signUpAdapter = ApplyAdapter()
        dateSignUpList.adapter = signUpAdapter
    }

    // Clearing takes two confirmations: the sheet item with id 1, then the SelectDialog button
    // with index 0. Nothing is removed locally; a successful clear reloads page 1, and that
    // response replaces the list.
    private fun clearHistory() {
        val builder = BSheetDialog.Builder(this)
        builder.addItem(1, getString(R.string.clear_message_history))
        builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                    override fun onItemClick(index: Int) {
                        if (index == 1) {
                            SelectDialog.Builder(this@ApplyDateNoticeActivity)
                                    .setMessage(R.string.clear_message_hint)
                                    .setListener { which, _ ->
                                        if (which == 0) {
                                            post(this@ApplyDateNoticeActivity, "user/interactive-clear")
                                                    .addParam("type", "apply_msg")
                                                    .start {
                                                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                                            page = 1
                                                            getDataFromServer()
                                                        }
                                                    }
                                        }
                                    }
                                    .build()
                                    .show()
                        }
                    }
                })
                .build().show()
    }

    fun getDataFromServer() {
        // Captured so the callback can tell whether page has changed since this request was sent.
        val requestPage = page
        // Each refresh resets the empty-state text before the request goes out.
        if (page == 1) {
            dateSignUpList.setEmptyText("")
        }

        post(this, "user/interactive-list")
                .addParam("type", "apply_msg")
                .addParam("page", page)
                .start(DynamicInteractList::class.java) {
                    // A response for a page that is no longer the current one is dropped.
                    if (requestPage != page) return@start
                    // Stays normal only when a successful response has items.
                    var loadState = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Clearing inside the callback, not before the request, keeps the old rows
                        // on screen until the new page arrives.
                        if (page == 1)
                            signUpList.clear()
                        // A null or empty page ends paging with no-more-data; on page 1 the list
                        // has just been cleared, so the list shows nothing.
                        if (it.interactList == null || it.interactList.isEmpty()) {
                            if (page == 1)
                                dateSignUpList.setEmptyText("")
                            loadState = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            // Items already in the list are skipped, so an entry returned on both
                            // page 1 and page 2 shows once. Matching uses Interact's equals.
                            signUpList.addAll(it.interactList.filter { !signUpList.contains(it) })
                        }
                        signUpAdapter.notifyDataSetChanged()
                    } else {
                        // A failed load-more gives its page number back; a failed refresh keeps
                        // page at 1 and keeps the current rows.
                        if (page > 1)
                            page--
                        loadState = LoadStatus.STATUS_LOAD_FAILED
                    }
                    // Applied on both paths, which ends the refreshing or loading-more state the
                    // list was in.
                    dateSignUpList.loadStatus = loadState
                }
    }

    // Inner so it can read signUpList and start activities from the enclosing activity.
    inner class ApplyAdapter : RecyclerView.Adapter<SignUpViewHolder>() {
        private val inflater = LayoutInflater.from(this@ApplyDateNoticeActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignUpViewHolder {
            val view = inflater.inflate(R.layout.item_sign_up_notice, parent, false)
            return SignUpViewHolder(view)
        }

        override fun getItemCount(): Int {
            return signUpList.size
        }

        override fun onBindViewHolder(holder: SignUpViewHolder, position: Int) {
            val interact = signUpList[position]
            // Added on every bind and removed in onViewRecycled, so a reused holder's effect is
            // released before it is bound again.
            PressEffectUtil.addPressEffect(
                    holder.itemSignUpAvatar,
                    holder.itemSignUpChat,
                    holder.itemSignUpPhoto
            )
            // A read_at of "0" marks an unread message and shows the dot.
            holder.itemSignUpUnread.visibility = if (interact.read_at == "0") View.VISIBLE else View.GONE
            ImageLoader.displayImage(this@ApplyDateNoticeActivity, interact.userInfo.avatar, holder.itemSignUpAvatar, 168, 168)
            holder.itemSignUpNickname.text = interact.userInfo.nickname
            holder.itemSignUpTime.text = interact.created_time
            holder.itemSignUpContent.text = interact.content
            val contentPhoto = interact.file
            // A message with an empty file hides the photo view, though displayImage is still
            // called for it.
            holder.itemSignUpPhoto.visibility = if (contentPhoto.length <= 0) View.GONE else View.VISIBLE
            ImageLoader.displayImage(this@ApplyDateNoticeActivity, contentPhoto, holder.itemSignUpPhoto, ScreenUtil.dp2px(80), ScreenUtil.dp2px(80))
            ImageLoader.displayImage(this@ApplyDateNoticeActivity, interact.data.res_file, holder.itemSignUpImage)
            holder.itemSignUpAvatar.onClick {
                HomePageActivity.to(this@ApplyDateNoticeActivity, interact.userInfo.uid)
            }
            holder.itemSignUpChat.onClick {
                ChatActivity.to(this@ApplyDateNoticeActivity, interact.userInfo.uid, interact.userInfo.avatar, interact.userInfo.nickname)
            }
            // The transition name links this view to the photo viewer, which opens at 82 dp.
            holder.itemSignUpPhoto.onClick {
                it.transitionName = "SignUpPhotoViewer"
                PhotoViewerActivity.to(this@ApplyDateNoticeActivity, it, contentPhoto, ScreenUtil.dp2px(82), ScreenUtil.dp2px(82))
            }
            // The data_type selects the detail screen, and interact.id goes along as interactId;
            // any type other than "dynamic" or "date" opens nothing but is still marked read.
            holder.itemView.onClick {
                if (interact.data.data_type == "dynamic") {
                    startActivity(Intent(this@ApplyDateNoticeActivity, DynamicDetailActivity::class.java).putExtra("interactId", interact.id).putExtra("id", interact.data.data_type_id))
                }

                if (interact.data.data_type == "date") {
                    startActivity(Intent(this@ApplyDateNoticeActivity, DateDetailActivity::class.java).putExtra("interactId", interact.id).putExtra("id", interact.data.data_type_id))
                }
                // Marks the message read only in memory, with the current time in milliseconds, so
                // the unread dot is hidden when the row is rebound. The position captured at bind
                // time selects the row to refresh.
                interact.read_at = System.currentTimeMillis().toString()
                notifyItemChanged(position)
            }
        }

        /**
         * Releases what onBindViewHolder registered on the three views before the holder is
         * reused.
         */
        override fun onViewRecycled(holder: SignUpViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(
                    holder.itemSignUpAvatar,
                    holder.itemSignUpChat,
                    holder.itemSignUpPhoto
            )
        }
    }
}
