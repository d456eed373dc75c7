/*
 * Screen that lists blacklisted users page by page and lets each one be removed. Pull-to-refresh
 * and fast-scroll-to-top reset the page to 1, and load-more advances it. getDataFromServer then
 * replaces or extends the shared datas list and reports the outcome through recyclerView's load
 * status. A remove button reads its row position from the view tag written in onBindViewHolder. It
 * asks the server to delete that user, then drops the row only if the request succeeded.
 */
package com.solrorel.vshow.modules.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.BlackList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.activity_recyclerview.*

class BlackListActivity : AppBarActivity() {

    // Number of the page last requested, starting at 1. A failed load-more rolls it back so that a
    // retry asks for the same page.
    private var page = 1
    // Shared by the adapter and the view holders; every change to it is followed by a notify call
    // on blackListAdapter.
    val datas = ArrayList<User>()
    private lateinit var blackListAdapter: BlackListAdapter

    inner class BlackListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val avatar: RoundImageView = itemView.findViewById(R.id.blacklistAvatar)
        val nickname: TextView = itemView.findViewById(R.id.blacklistNickname)
        val genderView: GenderView = itemView.findViewById(R.id.blacklistGenderView)
        val sign: TextView = itemView.findViewById(R.id.blacklistSign)
        val remove: TextView = itemView.findViewById(R.id.blacklistRemove)
        init {
            // The click listener is set once per holder, so it cannot capture a position. It reads
            // the position from the tag that onBindViewHolder stored on the button.
            remove.onClick {
                val position = it.tag as Int
                // Guards against a tag left over from a row bound before the list shrank.
                if (position >= datas.size) return@onClick
                val user = datas[position]
                this@BlackListActivity.post("user-blacklist/delete")
                        .addParam("uid", user.uid)
                        .start { response ->
                            val index = datas.indexOf(user)
                            if (response.requestErrorCode == ErrorCode.NO_ERROR && index >= 0) {
                                datas.removeAt(index)
                                blackListAdapter.notifyItemRemoved(index)
                                if (datas.size > 0) {
                                    // Rebinds the rows after the removed one so their remove tags
                                    // hold their new positions. Example: removing index 2 of 5
                                    // leaves 4 items, so positions 2 and 3 are rebound (count 4 −
                                    // 2).
                                    blackListAdapter.notifyItemRangeChanged(index, blackListAdapter.itemCount - index)
                                } else {
                                    // With the last user removed, the list is shown as having no
                                    // more data.
                                    recyclerView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
                                }
                            }
                        }
            }
        }
    }

    inner class BlackListAdapter: RecyclerView.Adapter<BlackListViewHolder>() {
        private val inflater = LayoutInflater.from(this@BlackListActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlackListViewHolder {
            val view = inflater.inflate(R.layout.item_blacklist, parent, false)
            return BlackListViewHolder(view)
        }

        override fun getItemCount() = datas.size

        override fun onBindViewHolder(holder: BlackListViewHolder, position: Int) {
            val data = datas[position]
            ImageLoader.displayImage(this@BlackListActivity, data.avatar, holder.avatar, 168, 168)
            holder.nickname.text = data.nickname
            holder.sign.text = data.sign
            holder.genderView.setGenderAngAge(data.gender, data.age)
            // Written on every bind so the remove button always knows the row it currently belongs
            // to.
            holder.remove.tag = position
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.blacklist)
        setContentView(R.layout.activity_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // onCreate never calls getDataFromServer itself; all loading starts from this listener or
        // the fast-scroll listener below.
        recyclerView.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                // Advanced before the request; getDataFromServer steps it back if the request
                // fails.
                page++
                getDataFromServer()
            }
        }
        recyclerView.setFastScrollToTopCompleteListener {
            page = 1
            recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            getDataFromServer()
        }

        blackListAdapter = BlackListAdapter()
        recyclerView.adapter = blackListAdapter
        recyclerView.fastScrollToTop()
    }

    // Requests one page of the black_list user info. On page 1 the results replace datas. On later
    // pages they are appended.
    private fun getDataFromServer() {
        post("user/info")
                .addParam("infos", Apis.getApiUserInfo("black_list"))
                .addParam("page", page)
                .start(BlackList::class.java) {
                    // Stays STATUS_NORMAL unless the page comes back empty or the request fails.
                    var state = LoadStatus.STATUS_NORMAL
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Cleared only after a successful response, so a failed refresh keeps the
                        // rows already shown.
                        if (page == 1) {
                            datas.clear()
                        }
                        // An empty page ends paging; on page 1 it also leaves the list empty.
                        if (it.blackList.isNullOrEmpty()) {
                            state = LoadStatus.STATUS_NO_MORE_DATA
                        } else {
                            if (page == 1) {
                                datas.addAll(it.blackList)
                            } else {
                                // Drops users already in the list, using User equality, so entries
                                // repeated across pages appear once. Each check scans datas, so
                                // one page costs its size times the list size.
                                datas.addAll(it.blackList.filter {
                                    !datas.contains(it)
                                })
                            }
                        }
                        blackListAdapter.notifyDataSetChanged()
                    } else {
                        // Undoes the increment made for load-more; page 1 is never taken below 1.
                        if (page > 1) {
                            page--
                        }
                        state = LoadStatus.STATUS_LOAD_FAILED
                    }
                    recyclerView.setLoadStatus(state)
                }
    }
}
