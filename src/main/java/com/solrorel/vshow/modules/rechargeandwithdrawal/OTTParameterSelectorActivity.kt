/*
 * Lets the user pick either a currency or a bank from a list loaded from the server, and returns
 * the tapped entry to the caller as a Serializable result. onCreate reads the list type plus
 * optional country and currency filters from the intent, and initView wires the RecyclerView2 and
 * adapter. getDataFromServer then picks the endpoint and the parsing model by that same type and
 * refills the shared datas list. The adapter renders each element and tags its view with the
 * position, which the click listener uses to look the element back up.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.OTTBandList
import com.solrorel.vshow.model.OTTCurrencyList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

import java.io.Serializable

class OTTParameterSelectorActivity : AppBarActivity() {

    companion object {
        const val RESULT_NAME = "resultData"

        const val PARAMETER_VALUE_CURRENCY_LIST = 0
        const val PARAMETER_VALUE_BANK_LIST = 1

        const val PARAM_PARAMETER_TYPE_INT = "parameterType"
        const val PARAM_COUNTRY_STRING = "country"
        const val PARAM_CURRENCY_STRING = "currency"
    }

    /**
     * Holds -1 when the extra is absent, and onCreate closes the screen on any negative value.
     */
    private var parameterType: Int = -1

    private var country: String? = null
    private var currency: String? = null

    /**
     * Elements are Strings for the bank list and OTTCurrencyList.Data for the currency list, so
     * every cast in the adapter and the listener depends on parameterType staying fixed after
     * onCreate.
     */
    private val datas: ArrayList<Any> = arrayListOf()

    private lateinit var adapter: Adapter

    private val onItemClickListener = object : View.OnClickListener {

        override fun onClick(view: View) {
            // The view tag is the adapter position set in onBindViewHolder, and the element is
            // cast to Serializable so it can travel as an intent extra.
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_NAME, datas[view.tag as Int] as Serializable))
            finishAfterTransition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parameterType = intent.getIntExtra(PARAM_PARAMETER_TYPE_INT, -1)
        // Returning before setContentView means no views or adapter exist for an invalid request.
        if (parameterType < 0) {
            finishAfterTransition()
            return
        }

        country = intent.getStringExtra(PARAM_COUNTRY_STRING)
        currency = intent.getStringExtra(PARAM_CURRENCY_STRING)

        // Any non-negative value other than PARAMETER_VALUE_BANK_LIST, for example 5, is treated
        // as the currency list here, in the endpoint and in binding.
        setTitle(when (parameterType) {
            PARAMETER_VALUE_BANK_LIST -> R.string.bank_name
            else -> R.string.currency_type
        })
        setContentView(R.layout.activity_ott_parameter_selector)

        initView()

        // Shows the refreshing state for the first fetch, and later pull-to-refresh changes
        // re-enter getDataFromServer through the listener set in initView.
        findViewById<RecyclerView2>(R.id.recyclerView).setLoadStatus(LoadStatus.STATUS_REFRESHING)
        getDataFromServer()
    }

    private fun initView() {
        findViewById<RecyclerView2>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The whole list comes back in one response, so paging is switched off.
        findViewById<RecyclerView2>(R.id.recyclerView).setEnableLoadMore(false)
        findViewById<RecyclerView2>(R.id.recyclerView).setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                getDataFromServer()
            }
        }
        adapter = Adapter()
        findViewById<RecyclerView2>(R.id.recyclerView).adapter = adapter
    }

    private fun getDataFromServer() {
        // Both filters are sent even when the intent supplied no value for them.
        post(this, when (parameterType) {
            PARAMETER_VALUE_BANK_LIST -> "pay/ott-bank-list"
            else -> "pay/ott-currency-list"
        }).addParam("country", country)
                .addParam("currency", currency)
                .start {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Clearing happens only on success, so a failed refresh leaves the
                        // previous list on screen.
                        datas.clear()
                        when (parameterType) {
                            PARAMETER_VALUE_BANK_LIST -> {
                                val data = JSONUtil.fromJSON(it.value, OTTBandList::class.java)
                                // Bank names sit one level deeper, under data.list, while the
                                // currency entries are data itself.
                                datas.addAll(data.data.list)
                            }
                            else -> {
                                val data = JSONUtil.fromJSON(it.value, OTTCurrencyList::class.java)
                                datas.addAll(data.data)
                            }
                        }

                        adapter.notifyDataSetChanged()
                        // With paging off, NO_MORE_DATA ends the refreshing state once the list is
                        // shown.
                        findViewById<RecyclerView2>(R.id.recyclerView).setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
                    } else {
                        findViewById<RecyclerView2>(R.id.recyclerView).setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
                    }
                }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(this@OTTParameterSelectorActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(inflater.inflate(R.layout.ott_selector_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * The item layout's root is a TextView; a currency entry named Dollar with code USD shows
         * as Dollar(USD).
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (parameterType) {
                PARAMETER_VALUE_BANK_LIST -> (holder.itemView as TextView).text = datas[position] as String
                else -> (holder.itemView as TextView).text = "${(datas[position] as OTTCurrencyList.Data).name}(${(datas[position] as OTTCurrencyList.Data).code})"
            }

            (holder.itemView as TextView).tag = position
        }
    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // One listener instance serves every holder, and it tells rows apart only by the tag
            // set at bind time.
            itemView.setOnClickListener(onItemClickListener)
        }
    }
}
