/*
 * Shows the member list of one trade union. onCreate reads the union id from the intent, sets up a
 * vertical list with pull-to-refresh and load-more turned off, and requests the list once. A
 * successful response puts the total count in the title, replaces datas and refreshes the adapter,
 * which binds each row from datas. Each row marks the current user and shows a section header by
 * role, and tapping an avatar opens that user's home page using the uid stored in the avatar's
 * tag.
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
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.GuildMembers
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.activity_recyclerview.*

class GuildMemberActivity : AppBarActivity() {

    // Stays empty when the intent carries no "unionId" extra, and the request is still sent with
    // that empty value.
    private var unionId = ""
    private lateinit var memberAdapter: MemberAdapter

    // Swapped as a whole by each successful response, never appended to. The adapter reads it
    // directly, so it must be replaced before notifyDataSetChanged is called.
    private var datas = arrayListOf<GuildMembers.Data.Member>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra("unionId")) unionId = intent.getStringExtra("unionId")!!
        setContentView(R.layout.activity_recyclerview)
        recyclerView.setEnablePullToRefresh(false)
        recyclerView.setEnableLoadMore(false)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        memberAdapter = MemberAdapter()
        recyclerView.adapter = memberAdapter
        getDataFromServer()
    }

    private fun getDataFromServer() {
        post(this, "trade-union/member-list")
            .addParam("union_id", unionId)
            .start(GuildMembers::class.java) {
                // Any other error code leaves the title and the list as they were, and nothing is
                // shown to the user.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    setTitle(getString(R.string.trade_member, it.data.total_num.toInt()))
                    datas = it.data.list
                    memberAdapter.notifyDataSetChanged()
                }
            }
    }

    private inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@GuildMemberActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder =
            MemberViewHolder(inflater.inflate(R.layout.item_guild_member, parent, false))

        override fun getItemCount(): Int = datas.size

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            ImageLoader.displayImage(this@GuildMemberActivity, datas[position].user_info.avatar, holder.avatar, 168, 168)
            holder.nickname.text = datas[position].user_info.nickname
            // Compares the member's uid string with the string form of the stored uid, so the "me"
            // label appears only on the current user's row.
            holder.me.visibility = if (datas[position].user_info.uid == PreferencesManager.uid.toString()) View.VISIBLE else View.GONE
            // Section headers: the president on the first row, the members starting at the second row
            if (datas[position].role == "1") {
                // Visibility is set in both branches because holders are recycled. For example,
                // the list [president, memberA, memberB] puts headers on rows 0 and 1 only.
                if (position == 0) {
                    holder.memberRole.visibility = View.VISIBLE
                    holder.memberRole.text = getString(R.string.trade_president)
                } else
                    holder.memberRole.visibility = View.GONE
                // The role image is shown for role "1" rows and hidden for all others.
                holder.role.visibility = View.VISIBLE
            } else {
                if (position == 1) {
                    holder.memberRole.visibility = View.VISIBLE
                    holder.memberRole.text = getString(R.string.member)
                } else
                    holder.memberRole.visibility = View.GONE
                holder.role.visibility = View.GONE
            }
            // Set on every bind, so a recycled holder's click handler opens the member it now
            // shows rather than an earlier one.
            holder.avatar.tag = datas[position].user_info.uid
        }
    }

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val memberRole = itemView.findViewById<TextView>(R.id.itemGuildMemberRole)
        val avatar = itemView.findViewById<RoundImageView>(R.id.itemGuildMemberAvatar)
        val role = itemView.findViewById<ImageView>(R.id.itemGuildMemberRoleImg)
        val nickname = itemView.findViewById<TextView>(R.id.itemGuildMemberNickname)
        val me = itemView.findViewById<TextView>(R.id.itemGuildMemberMe)

        init {
            avatar.onClick {
                // The tag is cast to String and then parsed, so the uid must be a numeric string.
                HomePageActivity.to(this@GuildMemberActivity, (avatar.tag as String).toInt())
            }
        }
    }
}
