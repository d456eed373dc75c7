/*
 * Handles a city row click: it selects the row, redraws the list, and stores that city's name as
 * the activity's pending area.
 */
package com.solrorel.vshow.modules.party

import android.view.View

internal class CityClickListener(
    private val adapter: DateListActivity.CityAdapter,
    private val position: Int
) : Function1<View, Unit> {

    override fun invoke(it: View) {
        adapter.selPos = position
        adapter.notifyDataSetChanged()
        adapter.activity.tempArea = adapter.dataList[position].name
    }
}
