/*
 * Hosts a two-page pager in which page 0 is the match fragment and any other index is the meet
 * fragment. The tab titles and the header title use the same position mapping. onCreate places the
 * header below the status bar, gives both fragments their arguments and builds the pager. It then
 * requests call permissions and closes the screen if they are refused. match() lets callers show
 * or hide the tab row.
 */
package com.solrorel.vshow.modules.match

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.main.IndexMeetFragment
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager

class MatchActivity : RootActivity() {
    /**
     * Both fragments are created once with the activity, so getItem returns these same instances
     * rather than building new ones.
     */
    private val matchFragment = MatchFragment()
    private val meetFragment = IndexMeetFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match)

        // tab
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        (tabLayout.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        // Like the tab row above it, the back button is pushed down by the status bar height so it
        // sits below the status bar.
        val backButton = findViewById<ImageView>(R.id.backButton)
        (backButton.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        backButton.onClick {
            // 点击返回
            onBackPressed()
        }

        // Match
        val bundle1 = Bundle()
        // Each fragment gets its arguments before initView hands it to the pager adapter.
        matchFragment.arguments = bundle1

        val bundle2 = Bundle()
        meetFragment.arguments = bundle2

        this.initView()

        // 检查音视频通话权限
        AVChatManager.requestAVChatPermissions {
            // success is false when the permissions are refused, and the activity then finishes,
            // using its exit transition if one is set.
            success ->
            if (!success) {
                finishAfterTransition()
            }
        }

        // The press effect is registered on the back button here and removed from the same view in
        // onDestroy.
        PressEffectUtil.addPressEffect(findViewById<ImageView>(R.id.backButton))
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById<ImageView>(R.id.backButton))
    }

    /**
     * true shows the tab row; false sets it to GONE, so it takes no layout space rather than just
     * being invisible.
     */
    fun match(isEnd: Boolean) {
        if (isEnd) {
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        } else {
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
        }
    }

    private fun initView() {
        findViewById<BugFixedViewPager>(R.id.viewPager).disableScroll(true)
        // There are only two pages, so a limit of 3 keeps both fragments alive and switching tabs
        // never tears down the other page.
        findViewById<BugFixedViewPager>(R.id.viewPager).offscreenPageLimit = 3
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps the page that isn't shown at STARTED, so
        // only the visible fragment reaches onResume.
        findViewById<BugFixedViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): BaseFragment {
                return when (position) {
                    0 -> matchFragment
                    else -> meetFragment
                }
            }

            override fun getCount(): Int = 2

            // These titles feed the tabs through setupWithViewPager, so the position mapping must
            // stay in step with getItem and onPageSelected.
            override fun getPageTitle(position: Int): CharSequence? {
                return when (position) {
                    0 -> getString(R.string.match_title)
                    else -> getString(R.string.online_dating)
                }
            }
        }


        findViewById<BugFixedViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // This mirrors getPageTitle so the header matches the selected tab; for example,
            // selecting position 1 sets it to the online dating string.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> findViewById<TextView>(R.id.activityTitle).text = getString(R.string.match_title)
                    else -> findViewById<TextView>(R.id.activityTitle).text = getString(R.string.online_dating)
                }
            }
        })

        // Passing true for autoRefresh makes the tabs rebuild from the adapter's titles whenever
        // the adapter's data changes.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<BugFixedViewPager>(R.id.viewPager), true)
    }
}
