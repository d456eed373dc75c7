/*
 * Shows a two-column grid of topics fetched from the server and opens AddMomentActivity for
 * whichever topic is tapped. onCreate installs the adapter and then starts the request. The
 * response callback refills rateList, which the adapter and the view holders' click handler also
 * read, so the list is shared by all three. The chosen topic's list position and id are passed as
 * extras before this screen finishes.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.WrapContentGridLayoutManager

import kotlinx.android.synthetic.main.activity_moment_rate.*

class SelectMomentRateActivity : AppBarActivity() {

    // Backs the adapter; its contents are replaced as a whole only when a request succeeds.
    val rateList = arrayListOf<DynamicTopicList.DynamicTopic>()
    private lateinit var momentRateAdapter : MomentRateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_rate)
        setTitle(getString(R.string.moment_title))
        momentRateList.layoutManager = WrapContentGridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        momentRateAdapter = MomentRateAdapter()
        momentRateList.adapter = momentRateAdapter
        // The adapter is assigned first because the callback calls notifyDataSetChanged on the
        // lateinit momentRateAdapter.
        getTagListFromServer()
    }

    private fun getTagListFromServer() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_topic"))
                .addParam("topic_type", "2")
                .start(DynamicTopicList::class.java) {
                    // On any error code the list is left unchanged, so the grid stays as it was
                    // (empty on first load) and the request is not retried.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Clearing before adding keeps a repeated request from duplicating topics.
                        rateList.clear()
                        rateList.addAll(it.dynamicTopicList)
                        momentRateAdapter.notifyDataSetChanged()
                    }
                }
    }

    private inner class MomentRateAdapter : RecyclerView.Adapter<MomentRateViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentRateViewHolder {
            var view = LayoutInflater.from(this@SelectMomentRateActivity).inflate(R.layout.item_moment_rate, parent, false)
            return MomentRateViewHolder(view)
        }

        override fun onBindViewHolder(holder: MomentRateViewHolder, position: Int) {
            ImageLoader.displayImage(this@SelectMomentRateActivity, rateList[position].background, holder.image)
            holder.text.text = rateList[position].topicName
            // the click handler reads the position back from the tag
            holder.itemView.tag = position
        }

        override fun getItemCount(): Int {
            return rateList.size
        }

    }

    inner class MomentRateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: RoundImageView = itemView.findViewById(R.id.itemRateImage)
        val text: TextView = itemView.findViewById(R.id.itemRateText)

        init {
            // Registered once per holder rather than on every bind, so the position comes from the
            // tag; a holder rebound to item 5 sends position 5 and rateList[5].topicId.
            itemView.onClick {
                startActivity(Intent(this@SelectMomentRateActivity,
                        AddMomentActivity::class.java).putExtra("position", it.tag as Int).putExtra("id", rateList[it.tag as Int].topicId))
                // Closes this picker after starting the next screen.
                finishAfterTransition()
            }
        }
    }
}
