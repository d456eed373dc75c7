package com.solrorel.vshow.date

import android.view.View
import android.widget.TextView
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.user.Dialogs
import standin.Post
import standin.StandInApplication
import standin.User

/** Dates on the stand-in server, and taps on the rows of the screens that list them. */
object Dates {

    /** An open date of owner a week from now, in a city, at a place. */
    fun date(owner: User, text: String, type: String = "dinner", province: String = "Guangdong", city: String = "Shenzhen",
             place: String = "Lotus Hall", latitude: String = "22.54", longitude: String = "114.05", photos: List<String> = emptyList()): Post {
        val state = StandInApplication.standIns.state
        return synchronized(state) {
            Post(state.newId(), owner.uid, true).apply {
                content = text
                dataType = "2"
                this.photos = ArrayList(photos)
                date.putAll(mapOf("type" to type, "province" to province, "city" to city, "address" to "1 Main Road", "addr_name" to place,
                    "latitude" to latitude, "longitude" to longitude, "expect_tags" to "Fun", "expect_num" to "2"))
                dateAt = System.currentTimeMillis() + 7 * 86_400_000L
                dateState = "0"
            }.also { state.posts[it.id] = it }
        }
    }

    /** Clicks the row (the parent of the text view) that shows text under root. */
    fun clickRow(text: String, root: View = Host.top.window.decorView) {
        (Dialogs.find(root) { it is TextView && it.isShown && it.text.toString() == text }!!.parent as View).performClick()
        Host.run(100)
    }
}
