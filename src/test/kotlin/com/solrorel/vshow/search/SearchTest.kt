/*
 * Robolectric tests of the search screen opened from the first tab's search icon. openSearch logs
 * in, taps the icon and waits until the keyboard state shows the screen has finished its first
 * load. The tests then type a keyword or leave it empty, tap search, and compare the shown results
 * and history with me.searches in standIns.state.
 */
package com.solrorel.vshow.search

import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.EditText
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.search.SearchActivity
import com.solrorel.vshow.user.Dialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInApplication
import standin.User

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private val standIns = StandInApplication.standIns

    /** Starts the app logged in as me and taps the search icon of the first tab. */
    private fun openSearch(me: User): SearchActivity {
        // The user is logged in before the launch; the main screen gets 20 s to appear.
        standIns.logIn(me)
        Host.launchApp()
        val main = Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.until { main.findViewById<View>(R.id.videoSearch) }.performClick()
        val search = Host.untilOnTop(SearchActivity::class.java)
        // the screen loads its recommendations first (which empty the results) and then opens the keyboard
        Host.until { search.window.attributes.softInputMode and SOFT_INPUT_MASK_STATE == SOFT_INPUT_STATE_ALWAYS_VISIBLE }
        return search
    }

    @Test
    fun aNicknameFindsThePersonAndIsKeptInTheHistory() {
        standIns.newUser("Marguerite")
        standIns.newUser("Bob")
        val me = standIns.newUser()
        val search = openSearch(me)

        // The spaces and the lower case show that the keyword is trimmed before it is saved and
        // that it still matches "Marguerite".
        search.findViewById<EditText>(R.id.et_content).setText(" margue ")
        Host.click(R.id.searchButton, search)

        val results = search.findViewById<View>(R.id.searchResultList)
        Host.until(15_000) { Host.texts(results).let { search.getString(R.string.search_result) in it && "Marguerite" in it } }
        // Bob does not contain the keyword, so he must not be among the results.
        assertFalse("Bob" in Host.texts(results))
        // The history holds only the trimmed keyword.
        assertEquals(listOf("margue"), synchronized(standIns.state) { me.searches.toList() })
    }

    @Test
    fun anEmptyKeywordIsNotSearched() {
        val me = standIns.newUser()
        val search = openSearch(me)

        // With an empty field the click only shows the input_id_nickname toast.
        Host.click(R.id.searchButton, search)

        assertEquals(search.getString(R.string.input_id_nickname), Dialogs.toast())
        // Half a second later the history is still empty, so no search reached the server.
        Host.run(500)
        assertTrue(synchronized(standIns.state) { me.searches.isEmpty() })
    }

    @Test
    fun theKeywordsSearchedBeforeAreListedAndClearEmptiesTheHistory() {
        val me = standIns.newUser()
        // The history is saved on the server before opening, so the screen must load it.
        synchronized(standIns.state) { me.searches.addAll(listOf("margue", "bob")) }
        val search = openSearch(me)

        // The list must both be shown and contain "bob" before the clear button is tapped.
        val history = Host.until(15_000) { search.findViewById<View>(R.id.lvSearchHistory)?.takeIf { it.isShown && "bob" in Host.texts(it) } }
        assertTrue("margue" in Host.texts(history))
        Host.click(R.id.clear_search_history, search)

        // Clearing empties both the list shown and the server history.
        Host.until(15_000) { Host.texts(history).isEmpty() }
        assertTrue(synchronized(standIns.state) { me.searches.isEmpty() })
    }
}
