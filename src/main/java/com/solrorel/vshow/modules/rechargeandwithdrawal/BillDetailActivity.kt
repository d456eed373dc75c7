/*
 * Lists coin or integral bill records in a paged recycler view, fetching each page from the
 * user/info endpoint. Refresh and fast-scroll-to-top reset page to 1, load-more advances it, and
 * getDataFromServer fills the shared datas list shown by the adapter. The request outcome is
 * reported back through the recycler view's load status.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.BillList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.activity_recyclerview.*

class BillDetailActivity : AppBarActivity() {

    // Defaults to "coins" when the Intent has no billType; any other value gets the integral
    // title, and "money" also adds is_union to the request.
    private var billType = "coins"
    private var page = 1
    private val datas = ArrayList<BillList.BillData>()

    private lateinit var billAdapter: IntegralDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("billType")) {
            billType = intent.getStringExtra("billType")!!
        }

        setTitle(if (billType == "coins") R.string.coins_record else R.string.integral_record)

        setContentView(R.layout.activity_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.setOnLoadStatusChangedListener {
            if (it === LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (it === LoadStatus.STATUS_LOADING_MORE) {
                // Page is advanced before the request; a failed load rolls it back.
                page++
                getDataFromServer()
            }
        }

        recyclerView.setFastScrollToTopCompleteListener {
            page = 1
            recyclerView.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }

        billAdapter = IntegralDetailAdapter(this, datas, billType)
        recyclerView.adapter = billAdapter

        recyclerView.fastScrollToTop()
    }

    private fun getDataFromServer() {
        val request = post("user/info")
                .addParam("infos", Apis.getApiUserInfo("coin_log_list", billType))
                .addParam("type", billType)
                .addParam("flow", "all")
                .addParam("page", page)
        // The is_union parameter is added only for money bills.
        if (billType == "money") {
            request.addParam("is_union", "0")
        }
        request.start(BillList::class.java) {
            var loadStatus = LoadStatus.STATUS_NORMAL

            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // Old rows are cleared only after a successful page-1 response, so a failed
                // refresh keeps the current list.
                if (page == 1) {
                    datas.clear()
                }
                val list = it.billList
                // A null or empty page ends paging with NO_MORE_DATA; on page 1 this leaves the
                // list empty.
                if (list == null || list.isEmpty()) {
                    loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                } else {
                    if (page == 1) {
                        datas += list
                    } else {
                        // Later pages drop records already present, using BillData equality, so
                        // rows shifted between pages are not shown twice.
                        datas += list.filter { data -> !datas.contains(data) }
                    }
                }

                billAdapter.notifyDataSetChanged()
            } else {
                // Undoes the increment from load-more so the next attempt retries the same page;
                // page 1 stays at 1.
                if (page > 1) {
                    page--
                }
                loadStatus = LoadStatus.STATUS_LOAD_FAILED
            }

            recyclerView.loadStatus = loadStatus

        }

    }

}
