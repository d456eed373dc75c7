/*
 * Shows one guild's profile screen. The guild id comes from the launching intent, and on every
 * resume the screen asks the server for the guild's info and fills the header, text fields and a
 * horizontal member strip from the reply. Controls depend on whether the signed-in uid equals the
 * chairman's uid: the chairman gets apply, data, share and, when allowed, edit controls plus a
 * pending-application red dot, while anyone else gets only a menu for quitting. The inner adapter
 * reads the activity's datas field directly, so each fetch swaps that list and then notifies the
 * adapter.
 */
package com.solrorel.vshow.modules.guild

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

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ApplyList
import com.solrorel.vshow.model.GuildInfo
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog

import org.json.JSONObject

class MyGuildActivity : RootActivity() {
    /**
     * Stays empty when the intent has no "unionId" extra; the empty value is then sent to the
     * server and forwarded to the edit, member and flow screens unchanged.
     */
    private var unionId=""
    private lateinit var memberAdapter:MemberAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(intent.hasExtra("unionId")){
            unionId=intent.getStringExtra("unionId")!!
        }
        setContentView(R.layout.activity_guild)
        // Pushes the top line down by the status bar height; the cast requires this view's parent
        // to be a ConstraintLayout.
        findViewById<View>(R.id.myGuildTopLine).layoutParams.apply {
            this as ConstraintLayout.LayoutParams
            topMargin=ScreenUtil.statusBarHeight
        }
        findViewById<ImageView>(R.id.myGuildBack).onClick {
            finish()
        }
        findViewById<ImageView>(R.id.myGuildApply).onClick {
            startActivity(Intent(this,GuildApplyActivity::class.java))
        }

        findViewById<ImageView>(R.id.myGuildEdit).onClick {
            startActivity(Intent(this,CreateGuildActivity::class.java)
                    .putExtra("unionId",unionId))
        }
        findViewById<ConstraintLayout>(R.id.myGuildMemberLayout).onClick {
            startActivity(Intent(this,GuildMemberActivity::class.java)
                    .putExtra("unionId",unionId))
        }
        findViewById<ImageView>(R.id.myGuildMore).onClick {
            more()
        }

        findViewById<TextView>(R.id.myGuildViewData).onClick {
            startActivity(Intent(this,GuildFlowActivity::class.java)
                    .putExtra("unionId",unionId))
        }

        findViewById<TextView>(R.id.myGuildShare).onClick {
            getShareInfo()
        }

        findViewById<TextView>(R.id.myGuildID).typeface= FontsUtil.centuryGothicRegular
        findViewById<TextView>(R.id.myGuildMemberCount).typeface= FontsUtil.centuryGothicRegular

        // Members scroll sideways in one row.
        findViewById<RecyclerView>(R.id.myGuildMemberList).layoutManager=LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        memberAdapter=MemberAdapter()
        findViewById<RecyclerView>(R.id.myGuildMemberList).adapter=memberAdapter

        // These five views get press effects here and lose them in onDestroy, so both lists must
        // name the same views; the more button and member layout are in neither.
        PressEffectUtil.addPressEffect(
                findViewById<ImageView>(R.id.myGuildBack),
                findViewById<ImageView>(R.id.myGuildApply),
                findViewById<ImageView>(R.id.myGuildEdit),
                findViewById<TextView>(R.id.myGuildShare),
                findViewById<TextView>(R.id.myGuildViewData))
    }

    /**
     * Refetching on each resume, not once in onCreate, lets the screen pick up changes made in the
     * screens opened from it after the user comes back.
     */
    override fun onResume() {
        super.onResume()
        getDataFromServer()
    }


    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
                findViewById<ImageView>(R.id.myGuildBack),
                findViewById<ImageView>(R.id.myGuildApply),
                findViewById<ImageView>(R.id.myGuildEdit),
                findViewById<TextView>(R.id.myGuildShare),
                findViewById<TextView>(R.id.myGuildViewData))
    }

    /**
     * Posts union_id and changes nothing on a failed reply, so views keep whatever the previous
     * successful fetch put there.
     */
    private fun getDataFromServer(){
        post("trade-union/union-info")
                .addParam("union_id",unionId)
                .start(GuildInfo::class.java){resp->
                    if(resp.requestErrorCode==ErrorCode.NO_ERROR){
                        // Only the chairman sees the management controls
                        if (resp.data!!.chairman_info.uid==PreferencesManager.uid.toString()){
                            // The apply count is fetched only on the chairman's path, so for other
                            // viewers the red dot is never touched by this screen.
                            getApplyCount()
                            findViewById<ImageView>(R.id.myGuildApply).visibility=View.VISIBLE
                            findViewById<TextView>(R.id.myGuildViewData).visibility=View.VISIBLE
                            findViewById<TextView>(R.id.myGuildShare).visibility=View.VISIBLE
                            findViewById<ImageView>(R.id.myGuildMore).visibility=View.GONE
                            // Edit shows only when is_edit is the string "1"; any other value,
                            // including "0", hides it.
                            if(resp.data.is_edit=="1") {
                                findViewById<ImageView>(R.id.myGuildEdit).visibility = View.VISIBLE
                            }else{
                                findViewById<ImageView>(R.id.myGuildEdit).visibility = View.GONE
                            }
                        }else{
                            findViewById<ImageView>(R.id.myGuildApply).visibility=View.GONE
                            findViewById<ImageView>(R.id.myGuildEdit).visibility=View.GONE
                            findViewById<TextView>(R.id.myGuildViewData).visibility=View.GONE
                            findViewById<TextView>(R.id.myGuildShare).visibility=View.GONE
                            findViewById<ImageView>(R.id.myGuildMore).visibility=View.VISIBLE
                        }
                        findViewById<TextView>(R.id.myGuildID).text="ID:"+resp.data.union_id
                        // Passes the avatar view's current width and height as the load size.
                        ImageLoader.displayImage(this,resp.data.avatar,findViewById<RoundImageView>(R.id.myGuildAvatar),findViewById<RoundImageView>(R.id.myGuildAvatar).width,findViewById<RoundImageView>(R.id.myGuildAvatar).height)
                        // Only "S" and "A" have their own badges; any other level string, such as
                        // "B" or an unknown value, falls through to the B badge.
                        findViewById<ImageView>(R.id.myGuildLevel).setImageResource(
                        when(resp.data.level.level){
                            "S"->R.drawable.guild_level_big_s
                            "A"->R.drawable.guild_level_big_a
                            else->R.drawable.guild_level_big_b
                        }
                        )
                        findViewById<TextView>(R.id.myGuildName).text=resp.data.name
                        findViewById<TextView>(R.id.myGuildOwner).text=getString(R.string.trade_president)+":"+resp.data.chairman_info.nickname
                        findViewById<TextView>(R.id.myGuildMemberCount).text=resp.data.members.total_num
                        findViewById<TextView>(R.id.myGuildIntroduction).text=resp.data.intro
                        findViewById<TextView>(R.id.myGuildNotice).text=resp.data.notice
                        // The reference is replaced rather than filled, and the adapter reads
                        // datas on every call, so notifying after the swap is all it needs.
                        datas=resp.data.members.list
                        memberAdapter.notifyDataSetChanged()
                    }
                }
    }

    /**
     * Requests page 1 only: if that page has any entry the dot shows, if it is null or empty the
     * dot hides, and on an error reply the dot keeps its last state.
     */
    private fun getApplyCount(){
        post("trade-union/apply-list")
                .addParam("page",1)
                .start(ApplyList::class.java){resp->
                    if(resp.requestErrorCode==ErrorCode.NO_ERROR){
                        if(resp.data !=null && resp.data.isNotEmpty()){
                            findViewById<View>(R.id.redDot).visibility=View.VISIBLE
                        }else{
                            findViewById<View>(R.id.redDot).visibility=View.GONE
                        }
                    }
                }
    }

    /**
     * Builds a bottom sheet with a single item whose id is 0; picking it opens a confirmation
     * dialog, and only choice index 0 there sends the quit request.
     */
    private fun more(){
        val builder=BSheetDialog.Builder(this)
        builder.addItem(0,R.string.apply_exit)
        builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener{
                    override fun onItemClick(id: Int) {
                        when(id){
                            0->{
                                SelectDialog.Builder(this@MyGuildActivity)
                                        .setMessage(R.string.exit_guild_tips)
                                        .setListener { i, _ ->
                                           when(i){
                                               0->{
                                                   this@MyGuildActivity.post("trade-union/quit")
                                                           .start { resp->
                                                                if(resp.requestErrorCode==ErrorCode.NO_ERROR){
                                                                    // Success only shows a toast; the screen is neither
                                                                    // closed nor refetched, so the old guild data stays
                                                                    // visible until the next resume.
                                                                    ToastUtils.showToast(R.string.apply_success)
                                                                }
                                                           }
                                               }
                                           }
                                        }
                                        .build().show()
                            }
                        }
                    }

                }).build()
                .show()
    }

    /**
     * Copies the user's invite link to the clipboard, showing a loading popup while the request
     * runs.
     */
    private fun getShareInfo(){
        PopLoading.show(this@MyGuildActivity)
        post("user/info").addParam("infos",Apis.getApiUserInfo("invite_link"))
                .start { resp->
                    if(resp.requestErrorCode==ErrorCode.NO_ERROR){
                        // optString with an empty default means a missing "invite_link" key yields
                        // "", which the check below treats as nothing to copy.
                        val inviteLink= JSONObject(resp.value).optString("invite_link","")

                        if(inviteLink.isNotEmpty()){
                            OtherUtil.copyToClipboard(this@MyGuildActivity,inviteLink)
                            ToastUtils.showToast(R.string.copy_success)
                        }
                    }
                    // Runs after both success and error replies, so the loading popup is dismissed
                    // whatever the request returns.
                    PopLoading.dismiss(this@MyGuildActivity)
                }
    }

    /**
     * The click handler is set once per holder, but it reads the avatar's tag at click time, so
     * after recycling it still opens the member currently bound to this row.
     */
    inner class MemberViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        val avatar:RoundImageView=itemView.findViewById(R.id.itemMemberAvatar)
        val role:ImageView=itemView.findViewById(R.id.itemMemberRole)
        init {
            // The avatar's tag holds the member's uid
            avatar.onClick {
                // The tag must be a String holding a number, for example "1024" opens home page
                // 1024.
                HomePageActivity.to(this@MyGuildActivity,(avatar.tag as String).toInt())
            }
        }

    }


    private inner class MemberAdapter():RecyclerView.Adapter<MemberViewHolder>(){
        private val inflater=LayoutInflater.from(this@MyGuildActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            return MemberViewHolder(inflater.inflate(R.layout.item_member,parent,false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // Member avatars always load at a fixed 168 by 168 size, independent of the view's
            // laid-out size.
            ImageLoader.displayImage(this@MyGuildActivity,datas[position].user_info.avatar,holder.avatar,168,168)
            // Role "1" shows the role badge; every other role value hides it, and setting both
            // branches clears any badge left over on a recycled row.
            if(datas[position].role=="1"){
                holder.role.visibility=View.VISIBLE
            }else{
                holder.role.visibility=View.GONE
            }
            // Rewritten on every bind so the click handler in MemberViewHolder never sees the uid
            // of a row this holder showed before.
            holder.avatar.tag=datas[position].user_info.uid
        }
    }

    /**
     * Starts as an empty list when the activity is constructed, so getItemCount returns 0 until
     * the first successful guild info reply replaces it.
     */
    private var datas=ArrayList<GuildInfo.Data.Members.Member>()
}
