/*
 * Handles a click in the single-choice dropdown list, where the activity's clickPos says which
 * filter is showing: 0 for time and 1 for gender. The chosen key is stored on the activity, and
 * every fragment re-filters with the current gender, time and area. The popup and list are then
 * hidden, and the filter button's label shows the chosen name in normal style.
 */
package com.solrorel.vshow.modules.party

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R

internal class TextClickListener(
    private val adapter: DateListActivity.TextAdapter,
    private val position: Int
) : Function1<View, Unit> {

    override fun invoke(it: View) {
        adapter.selPos = position
        adapter.notifyDataSetChanged()
        // Any other clickPos value, such as -1 once a choice has been made, only updates the
        // selection highlight.
        when (adapter.activity.clickPos) {
            0 -> {     // time
                adapter.activity.time = adapter.dataList[position].key
                adapter.activity.apply {
                    fragments.forEach {
                        // An empty gender key means no filter and is passed as 0. Otherwise it
                        // must parse as an integer, e.g. "2" becomes 2, or parseInt throws.
                        it.screen(
                            if (sex.isNotEmpty()) Integer.parseInt(
                                sex
                            ) else 0, time, area
                        )
                    }
                    findViewById<ConstraintLayout>(R.id.datePopLayout).visibility = View.GONE
                    // Resets clickPos to -1 so that no dropdown counts as open.
                    clickPos = -1
                    findViewById<TextView>(R.id.dateTime).text = adapter.dataList[position].name
                    findViewById<TextView>(R.id.dateTime).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.mediumTextColor
                        )
                    )
                    // Keeps the time icon on the left and swaps the right arrow to the unselected
                    // drawable.
                    findViewById<TextView>(R.id.dateTime).setCompoundDrawables(
                        timeDrawable,
                        null,
                        unSelectDrawable,
                        null
                    )
                    findViewById<TextView>(R.id.dateTime).typeface = Typeface.DEFAULT
                    findViewById<RecyclerView>(R.id.singleList).visibility = View.GONE
                }
            }
            1 -> {  // sex
                adapter.activity.sex = adapter.dataList[position].key
                adapter.activity.apply {
                    fragments.forEach {
                        it.screen(
                            if (sex.isNotEmpty()) Integer.parseInt(
                                sex
                            ) else 0, time, area
                        )
                    }
                    findViewById<ConstraintLayout>(R.id.datePopLayout).visibility = View.GONE
                    clickPos = -1
                    findViewById<TextView>(R.id.dateSex).text = adapter.dataList[position].name
                    findViewById<TextView>(R.id.dateSex).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.mediumTextColor
                        )
                    )
                    // The gender button updates its icon through showGenderIcon rather than by
                    // setting drawables directly.
                    showGenderIcon(false)
                    findViewById<TextView>(R.id.dateSex).typeface = Typeface.DEFAULT
                    findViewById<RecyclerView>(R.id.singleList).visibility = View.GONE
                }
            }
        }
    }
}
