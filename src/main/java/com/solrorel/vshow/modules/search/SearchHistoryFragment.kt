/*
 * Shows the search history as a flowing grid of keyword chips. After lazy loading, it fetches
 * keywords from search/list and fills the list it shares with SearchHistoryAdapter. It hides the
 * grid when no keywords come back. Deletions made in the adapter arrive in onItemDelete, which
 * updates visibility and sends the keyword to search/del.
 */
package com.solrorel.vshow.modules.search

import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.SearchHistory
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.search_history_fragment.*

class SearchHistoryFragment : BaseFragment(), SearchHistoryAdapter.OnItemDeleteListener {
    override val layoutId: Int get() = R.layout.search_history_fragment

    private var searchHistoryAdapter: SearchHistoryAdapter? = null

    private var list: ArrayList<String> = arrayListOf()

    override fun initView() {
        super.initView()
        searchHistoryAdapter = SearchHistoryAdapter(activity as SearchActivity, list)
        val paint = Paint()
        paint.textSize = ScreenUtil.dp2px(15).toFloat()
        val padding = ScreenUtil.dp2px(24)
        // Spans are pixels, one span per pixel of usable row width, so a span size equals an
        // item's width on screen. At 3x density on a 1080 px screen the margins total 96 px, so
        // spanCount is 984, and a 200 px keyword plus 72 px padding takes 272 spans.
        val spanCount = ScreenUtil.screenWidth - ScreenUtil.dp2px(8) - ScreenUtil.dp2px(24)
        lvSearchHistory.layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The header takes the whole row; keywords are measured at 15dp text size and
                // clamped, so a long keyword fills at most one row.
                override fun getSpanSize(position: Int): Int =
                        if (position == 0) spanCount else
                            (paint.measureText(list[position]) + padding).toInt().let {
                                if (it > spanCount) spanCount else it
                            }
            }
        }
        searchHistoryAdapter!!.setonItemDeleteListener(this)
        lvSearchHistory.adapter = searchHistoryAdapter
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        lvSearchHistory.postDelayed({
            getData()
        }, 400)
    }

    private fun getData() {
        post("search/list").start(SearchHistory::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                list.clear()
                if (it.data.list != null && it.data.list!!.isNotEmpty()) {
                    this.list.addAll(it.data.list)
                    // The empty string reserves index 0 for the adapter's header row, and it is
                    // added only when keywords came back.
                    this.list.add(0, "")
                }
                // A size of 1 or less means there are no keywords to show.
                if (list.size <= 1)
                    lvSearchHistory.visibility = View.GONE
                else
                    lvSearchHistory.visibility = View.VISIBLE
                searchHistoryAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onItemDelete(count: Int, delKey: String) {
        // count is the keyword total before removal, so 1 means the last keyword is going and the
        // grid is hidden.
        if (count == 1)
            lvSearchHistory.visibility = View.GONE
        else
            lvSearchHistory.visibility = View.VISIBLE
        // Sent without a result callback, and the adapter removes the entry locally as soon as
        // this method returns, whatever the server answers.
        post("search/del")
                .addParam("keyword", delKey)
                .start()
    }
}
