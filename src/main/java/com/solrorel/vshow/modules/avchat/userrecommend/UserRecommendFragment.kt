/*
 * Shows pushed user recommendations as cards while speed dating is active. Two reusable
 * RecommendCard views form a pool that limits how many cards are on screen at once. Users who
 * arrive while no card is free wait in recommendUsers, which holds at most four. Removing a card
 * returns it to the pool and shows the next waiting user. Messages tagged "new_user_card" are
 * received only between onStartSpeedDating and onStopSpeedDating.
 */
package com.solrorel.vshow.modules.avchat.userrecommend

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.SoundsUtil
import kotlinx.android.synthetic.main.fragment_user_recommend.*
import org.json.JSONObject

class UserRecommendFragment : BaseFragment() {
    internal var startSpeedDating: Boolean = false
    private val recommendUsers = ArrayList<User>()
    private val cards = ArrayList<RecommendCard>()
    /**
     * The flag is checked again here, so a message that arrives after stopping adds nothing; card
     * work is posted to cardLayout.
     */
    private val receiver: (tag:String, action: String, msg: JSONObject)->Boolean = { _, _, msg ->
        if (startSpeedDating) {
            val obj = msg.optJSONObject("data")!!
            val user = JSONUtil.fromJSON(obj, User::class.java)
            cardLayout.post {
                newRecommend(user)
            }

        }
        false
    }

    override fun initView() {
        for (i in 0 until 2) {
            val card = RecommendCard(context!!)
            card.setOnRemovedListener {
                onCardRemoved(it)
            }
            cards.add(card)
        }
    }

    fun onStartSpeedDating() {
        startSpeedDating = true
        cardLayout.visibility = View.VISIBLE
        MsgCenter.registerMsgReceiver(receiver,"new_user_card")
    }

    /**
     * Unregistering first stops new users arriving during teardown, and clearing the queue before
     * removing cards leaves nothing for onCardRemoved to show.
     */
    fun onStopSpeedDating() {
        MsgCenter.unRegisterMsgReceiver(receiver)
        startSpeedDating = false
        cardLayout.visibility = View.GONE
        recommendUsers.clear()
        var childCount = cardLayout.childCount
        if (childCount > 0) {
            childCount--
            while (childCount >= 0) {
                ((cardLayout.getChildAt(childCount)) as RecommendCard).removeNow()
                childCount--
            }
        }
    }

    internal fun newRecommend(user: User) {
        // Only the four most recent pending users are kept
        if (recommendUsers.size >= 4) {
            recommendUsers.removeAt(0)
        }
        recommendUsers.add(user)
        // A free card shows the oldest waiting user, not necessarily the one just added.
        if (!cards.isEmpty()) {
            addRecommendCard(recommendUsers.removeAt(0))
        }


    }

    private fun addRecommendCard(user: User) {
        val card = cards.removeAt(0)
        card.addTo(activity as AVChatActivity, cardLayout, 5000, user)
        if (PreferencesManager.isEnableNewUserSound) {
            card.postDelayed({ SoundsUtil.playSound("sdur.mp3", 0.6f) }, 200)
        }
    }

    /**
     * The returned card is reused at once if a user is waiting.
     */
    private fun onCardRemoved(card: RecommendCard) {
        cards.add(card)
        if (!recommendUsers.isEmpty()) {
            addRecommendCard(recommendUsers.removeAt(0))
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_user_recommend
}
