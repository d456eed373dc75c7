/*
 * Shows a list of country codes loaded off the main thread, lets the user jump to a letter from a
 * side index bar, and returns the tapped entry to the caller. initData fills the shared
 * countryCodeList, which both the adapter and the index listener read. Until that load finishes
 * the list is empty and index jumps do nothing. Tapping a country name sets RESULT_OK with the
 * entry as a Serializable extra and finishes the activity.
 */
package com.solrorel.vshow.modules.pub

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
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.withDefaultDispatcher
import com.solrorel.vshow.model.CountryCodeList.CountryCode
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.widgets.AZNavigationBar

import java.io.Serializable

class LocaleSelectorActivity : AppBarActivity() {

    /**
     * Only initData fills this list, from the main dispatcher. One header per letter needs the
     * entries grouped by indicator.
     */
    private val countryCodeList = arrayListOf<CountryCode>()

    companion object {
        // Intent extra key under which the chosen CountryCode is returned.
        const val RESULT_DATA = "resultData"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.country_and_locale)
        setContentView(R.layout.activity_locale_selector)
        // initView must run first so the adapter exists before initData calls
        // adapter!!.notifyDataSetChanged.
        initView()
        initData()
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = CountryCodeAdapter()
        // Jump to the first entry whose index letter was picked in the side bar
        findViewById<AZNavigationBar>(R.id.navigationBar).setOnNavigationListener { value ->
            launchWithMainDispatcher(this@LocaleSelectorActivity) {
                // The search runs on the default dispatcher and gives -1 when no entry has that
                // letter or the list is still empty.
                val result: Int = withDefaultDispatcher {
                    countryCodeList.indexOfFirst {
                        return@indexOfFirst it.indicator == value
                    }
                }
                if (result >= 0) {
                    findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(result)
                }
            }
        }
    }

    private fun initData() {
        launchWithMainDispatcher(this) {
            val result: List<CountryCode> = withDefaultDispatcher {
                return@withDefaultDispatcher LocaleUtil.getCountryCodeList()
            }
            // Clearing first means a repeated load replaces the entries instead of appending
            // duplicates.
            countryCodeList.clear()
            countryCodeList.addAll(result)
            findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        }
    }

    private val onItemClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The tag is the CountryCode that onBindViewHolder stored on this name view.
            val tag = view.tag as CountryCode
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_DATA, tag as Serializable))
            finishAfterTransition()
        }

    }

    private inner class CountryCodeAdapter : RecyclerView.Adapter<CountryCodeHolder>() {
        private val inflater = LayoutInflater.from(this@LocaleSelectorActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryCodeHolder {
            return CountryCodeHolder(inflater.inflate(R.layout.country_code_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return countryCodeList.size
        }

        override fun onBindViewHolder(holder: CountryCodeHolder, position: Int) {
            val countryCode = countryCodeList[position]
            holder.indicatorView.text = countryCode.indicator
            // A letter header shows only on the first row of each run of equal indicators. For
            // rows A, A, B, headers appear at positions 0 and 2.
            if (position == 0) {
                holder.indicatorView.visibility = View.VISIBLE
            } else {
                holder.indicatorView.visibility =
                    if (countryCodeList[position - 1].indicator == countryCode.indicator) View.GONE else View.VISIBLE
            }
            holder.countryNameView.text = countryCode.displayName
            holder.countryCodeView.text = "+" + countryCode.code
            // The tag is refreshed on every bind, so a recycled view always reports its current
            // entry.
            holder.countryNameView.tag = countryCode
        }
    }

    private inner class CountryCodeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indicatorView: TextView = itemView.findViewById(R.id.indicatorView);
        val countryNameView: TextView = itemView.findViewById(R.id.countryNameView)
        val countryCodeView: TextView = itemView.findViewById(R.id.countryCodeView)

        init {
            // Only the name view gets the click listener, so taps elsewhere in the row return
            // nothing.
            countryNameView.setOnClickListener(onItemClickListener)
        }

    }


}
