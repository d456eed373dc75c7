/*
 * Shows a searchable, paged list of guilds, lets the user check whether they may create a guild,
 * and lets them apply to join one. onCreate wires the buttons and calls initView, which sets up
 * the list and runs the first search. search posts the query text and the current page, then fills
 * datas and reports a load status back to the list. GuildAdapter renders datas by position, and
 * each GuildViewHolder's join button sends an apply request and updates its row. The page and
 * datas fields are shared, so callers set page before calling search.
 */
package com.solrorel.vshow.modules.guild

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.GuildList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.activity_anchor_guild.*

class AnchorsGuildActivity : RootActivity() {
    // One-based page number sent with every search. Search actions and refresh reset it to 1,
    // load-more increments it, and a failed request steps it back.
    private var page: Int = 1
    // Backing list that GuildAdapter and GuildViewHolder read by position; only search and a
    // successful apply change it.
    val datas = ArrayList<GuildList.Guild>()
    // Assigned in initView before the first search, because search callbacks call
    // notifyDataSetChanged on it.
    lateinit var guildAdapter: GuildAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anchor_guild)

        (anchorGuildTopLine.layoutParams as ConstraintLayout.LayoutParams).apply {
            // Moves the top line below the status bar.
            topMargin = ScreenUtil.statusBarHeight
        }

        anchorGuildBack.onClick {
            finish()
        }

        anchorGuildCreate.onClick {
            checkStatus()
        }

        anchorGuildSearch.onClick {
            // Resetting to page 1 makes the search replace the list instead of appending to it.
            page = 1
            search()
        }

        initView()

        // The same three views get their press effect removed in onDestroy.
        PressEffectUtil.addPressEffect(anchorGuildBack, anchorGuildCreate, anchorGuildSearch)
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(anchorGuildBack, anchorGuildCreate, anchorGuildSearch)
    }

    private fun initView() {
        // Returning true consumes the IME search action; returning false leaves other editor
        // actions to the default handling.
        anchorGuildInputView.setOnEditorActionListener { _: TextView?, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                page = 1
                search()
                true
            } else {
                false
            }
        }
        anchorGuildList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // With pull-to-refresh off, new pages come from load-more.
        anchorGuildList.setEnablePullToRefresh(false)
        anchorGuildList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                page = 1
                search()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                // Incremented before the request; if it fails, search decrements it again, so
                // going from page 2 to 3 and failing returns to 2 and the next load-more retries
                // page 3.
                page++
                search()
            }
        }
        guildAdapter = GuildAdapter()
        anchorGuildList.adapter = guildAdapter
        // Initial load of page 1 with the current input text.
        search()
    }

    private fun checkStatus() {
        PopLoading.show(this@AnchorsGuildActivity)
        // A case-insensitive "ok" status opens CreateGuildActivity in "create" mode, and any other
        // status shows a tip. A request error shows neither, but the loading popup is dismissed in
        // every case.
        post(this@AnchorsGuildActivity, "trade-union/check-create").start {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                if (it.status.equals("ok", true)) {
                    val intent = Intent(this@AnchorsGuildActivity, CreateGuildActivity::class.java)
                        .putExtra("type", "create")
                    startActivity(intent)
                } else {
                    ToastUtils.showToast(R.string.create_tips)
                }
            }
            PopLoading.dismiss(this@AnchorsGuildActivity)
        }
    }

    private fun search() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(anchorGuildInputView.windowToken, 0)
        PopLoading.show(this)
        post(this@AnchorsGuildActivity, "trade-union/union-list")
            .addParam("search", anchorGuildInputView.text.toString().trim())
            .addParam("page", page)
            .start(GuildList::class.java) {
                var status = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Clearing happens before the empty check, so an empty first page leaves an
                    // empty list with STATUS_NO_MORE_DATA.
                    if (page == 1) datas.clear()
                    if (it.data == null || it.data.isEmpty()) {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        if (page == 1) {
                            datas.addAll(it.data)
                        } else {
                            // Later pages skip items that datas.contains already reports. For
                            // example, a page of 10 items with 2 already present adds 8.
                            datas.addAll(it.data.filter { data ->
                                !datas.contains(data)
                            })
                        }
                    }
                    // A full refresh is needed because page 1 may have cleared every row.
                    guildAdapter.notifyDataSetChanged()
                } else {
                    // On error datas stays untouched and the page increment is undone.
                    if (page > 1) page--
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                // Reporting the status lets the list leave its loading or refreshing state.
                anchorGuildList.setLoadStatus(status)
                PopLoading.dismiss(this@AnchorsGuildActivity)
            }
    }

    inner class GuildAdapter : RecyclerView.Adapter<GuildViewHolder>() {
        private val inflater = LayoutInflater.from(this@AnchorsGuildActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuildViewHolder {
            return GuildViewHolder(inflater.inflate(R.layout.item_guild, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: GuildViewHolder, position: Int) {
            val guild = datas[position]
            // The avatar is requested at 168 by 168.
            ImageLoader.displayImage(
                this@AnchorsGuildActivity,
                guild.avatar,
                holder.avatar,
                168,
                168
            )
            // Only "S" and "A" have their own badge; any other level string shows the B badge.
            holder.level.setImageResource(
                when (guild.level.level) {
                    "S" -> R.drawable.guild_level_s
                    "A" -> R.drawable.guild_level_a
                    else -> R.drawable.guild_level_b
                }
            )
            holder.guildID.text = "ID:${guild.union_id}"
            holder.nickname.text = guild.name
            holder.president.text =
                "" + getString(R.string.trade_president) + ":" + guild.chairman_info.nickname
            holder.member.text = guild.member_no
            // The tag carries the bound position to the click listener that is set once in the
            // holder's init; because holders are reused, it is rewritten on every bind.
            holder.join.tag = position
            // Both branches set enabled state, text and color, so a recycled holder never keeps a
            // previous row's state.
            if (guild.apply_status == 1) {// 已申请
                holder.join.isEnabled = false
                holder.join.text = getString(R.string.applied)
                holder.join.setTextColor(resources.getColor(R.color.mediumTextColor))
            } else {
                holder.join.isEnabled = true
                holder.join.text = getString(R.string.join)
                holder.join.setTextColor(resources.getColor(R.color.white))
            }
        }
    }

    // Views are looked up once per holder, and !! throws if item_guild lacks any of these ids.
    inner class GuildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar = itemView.findViewById<RoundImageView>(R.id.itemGuildAvatar)!!
        val level = itemView.findViewById<ImageView>(R.id.itemGuildLevel)!!
        val nickname = itemView.findViewById<TextView>(R.id.itemGuildNickname)!!
        val president = itemView.findViewById<TextView>(R.id.itemGuildPresident)!!
        val guildID = itemView.findViewById<TextView>(R.id.itemGuildID)!!
        val member = itemView.findViewById<TextView>(R.id.itemGuildMember)!!
        val join = itemView.findViewById<TextView>(R.id.itemGuildJoin)!!

        init {
            guildID.typeface = FontsUtil.centuryGothicRegular
            member.typeface = FontsUtil.centuryGothicRegular

            // Choosing option 0 in the dialog sends an apply request for that row's union_id. On
            // success the row's apply_status becomes 1, and rebinding only that row disables its
            // button.
            join.onClick {
                val position = join.tag as Int
                SelectDialog.Builder(this@AnchorsGuildActivity)
                    .setTitle(R.string.join_trade)
                    .setMessage(getString(R.string.join_trade_tips, datas[position].name))
                    .setListener { which: Int, check: Boolean ->
                        if (which == 0) {
                            // 申请
                            post(this@AnchorsGuildActivity, "trade-union/apply")
                                .addParam("union_id", datas[position].union_id)
                                .start {
                                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                        datas[position].apply_status = 1
                                        guildAdapter.notifyItemChanged(position)
                                    }
                                }
                        }
                    }
                    .build()
                    .show()
            }
        }
    }
}
