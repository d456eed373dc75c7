/*
 * A text span that draws in a given colour resource without underline. When clicked, it starts the
 * screen that matches its ClickType. Some types need values from the optional params JSON object,
 * and those types do nothing when params is null. The context both resolves the colour and starts
 * every activity.
 */
package com.solrorel.vshow.model

import android.content.Context
import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.google.gson.JsonObject
import com.solrorel.vshow.modules.guild.GuildApplyActivity
import com.solrorel.vshow.modules.party.DateDetailActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.WithdrawalActivity
import com.solrorel.vshow.modules.task.TaskActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.VIPActivity

class Clickable(
    private val context: Context,
    private val type: ClickType,
    private val title: String,
    private val params: JsonObject?,
    private val textColor: Int
) : ClickableSpan() {
    /**
     * value is what onClick compares against. key is a path-like string stored with each constant.
     */
    enum class ClickType(val value: Int, val key: String){
        OPEN_PAY ( 1, "pay" ),
        OPEN_SOFT_UPGRADE  ( 2, "update" ),
        APPLY_GUILD   ( 3, "union/apply" ),
        OPEN_HOMEPAGE (  4, "user/homepage" ),
        QUIT_GUILD  (  5, "union/quit" ),
        OPEN_EXCHARGE  ( 6, "withdraw" ),
        OPEN_TASK  ( 7, "task" ),
        OPEN_DATE_DETAIL (  8, "date/detail"  ),
        OPEN_PAY_SVIP(  15, "pay/svip"  ),
        OPEN_PAY_VIP(  16, "pay/vip"  ),
        OPEN_SHOUHU( 18 ,  "ward/user"  ),
        OPEN_SHOUHU_OPEN( 19 ,  "ward/create"  )
    }
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // textColor is a colour resource id, not a colour value, so it is looked up through the
        // context's resources before it is applied.
        ds.color = context.resources.getColor(textColor)
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // Dispatch matches on the numeric value, not the enum constant, so each value must stay
        // unique.
        when (type.value) {
            ClickType.OPEN_PAY.value -> {

            }
            ClickType.OPEN_SOFT_UPGRADE.value -> {

            }
            ClickType.OPEN_HOMEPAGE.value -> {
                // The id field is read as an integer for the homepage call.
                params?.let { HomePageActivity.to( context, params.get("id").asInt) }
            }
            ClickType.APPLY_GUILD.value -> {
                context.startActivity(Intent(context, GuildApplyActivity::class.java))
            }
            ClickType.QUIT_GUILD.value -> {
                // Opens the same screen as APPLY_GUILD, with the extra action set to 1 to mark the
                // quit case.
                context.startActivity(Intent(context, GuildApplyActivity::class.java).putExtra("action",1))
            }
            ClickType.OPEN_EXCHARGE.value -> {
                context.startActivity(Intent(context, WithdrawalActivity::class.java))
            }
            ClickType.OPEN_TASK.value -> {
                context.startActivity(Intent(context, TaskActivity::class.java))
            }
            ClickType.OPEN_DATE_DETAIL.value -> {
                // Unlike the homepage branch, this branch reads id as a string and passes it on as
                // a string extra.
                params?.let {
                    context.startActivity(
                        Intent(
                            context,
                            DateDetailActivity::class.java
                        ).putExtra("id", it.get("id").asString)
                    )
                }
            }
            ClickType.OPEN_PAY_SVIP.value -> {
                // SVIP and VIP open the same VIP screen and differ only in the position extra: 0
                // for SVIP, 1 for VIP.
                context.startActivity(Intent(context, VIPActivity::class.java).putExtra("position", 0))
            }
            ClickType.OPEN_PAY_VIP.value -> {
                context.startActivity(Intent(context, VIPActivity::class.java).putExtra("position", 1))
            }
            ClickType.OPEN_SHOUHU.value -> {

            }
            ClickType.OPEN_SHOUHU_OPEN.value -> {

            }
        }
    }

}
