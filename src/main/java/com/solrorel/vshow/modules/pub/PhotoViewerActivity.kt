/*
 * Shows a swipeable full-screen pager of photos, opened with a shared-element transition from a
 * thumbnail view, plus a dot indicator when there is more than one photo. The companion `to`
 * methods put the photo list, start index, transition name and thumbnail size into the intent, and
 * onCreate reads them back, clamps the index and builds the indicator and pager. The enter
 * transition stays postponed until the page fragment showing the current photo reports that its
 * thumbnail has loaded. Every exit path returns result code -2 with the current index, so the
 * caller can line up its own view.
 */
package com.solrorel.vshow.modules.pub

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.activity_photo_viewer.*

class PhotoViewerActivity : RootActivity() {

    companion object {
        /**
         * Wraps the single photo in a one-item list and opens it at index 0.
         */
        fun to(activity: RootActivity, transitionView: View, photo: String, thumbWidth: Int, thumbHeight: Int,
               reenterCallback: (RootActivity, Int, Intent?, Boolean) -> Unit = { _, _, _, _ -> }) {
            to(activity, transitionView, arrayListOf(photo), 0, thumbWidth, thumbHeight, reenterCallback)
        }

        fun to(activity: RootActivity, transitionView: View, photos: ArrayList<String>, position: Int, thumbWidth: Int, thumbHeight: Int,
               reenterCallback: (RootActivity, Int, Intent?, Boolean) -> Unit = { _, _, _, _ -> }) {
            // The same transition name is sent in the intent and set on viewPager in onCreate,
            // which pairs the thumbnail with the pager as the shared element.
            val options = ActivityOptions.makeSceneTransitionAnimation(activity, transitionView, transitionView.transitionName)
            val intent = Intent(activity, PhotoViewerActivity::class.java)
                    .putExtra("photos", photos)
                    .putExtra("position", position)
                    .putExtra("transitionName", transitionView.transitionName)
                    .putExtra("thumbWidth", thumbWidth)
                    .putExtra("thumbHeight", thumbHeight)
            activity.sceneTransitionAnimationStartActivity(intent, options.toBundle(), reenterCallback)
        }
    }

    // Index of the visible page. onPageSelected keeps it current, and the listeners and
    // onBackPressed read it.
    private var position: Int = 0
    private val photos = ArrayList<String>()
    private var thumbWidth: Int = 0
    private var thumbHeight: Int = 0

    // Photos are matched by string equality, so a thumbnail that loads for a neighbouring page
    // does not release the transition. Equal strings at two indices would both match.
    private val onThumbLoadedListener: (String) -> Unit = {
        if (it == photos[position]) {
            startPostponedEnterTransition()
        }
    }

    private val onClickListener = View.OnClickListener {
            val data = Intent()
            data.putExtra("position", position)
            setResult(-2, data)
            finishAfterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Postponing must be undone on every path. The early-exit branch below calls
        // startPostponedEnterTransition before finishing for this reason.
        postponeEnterTransition()
        setContentView(R.layout.activity_photo_viewer)
        viewPager.transitionName = intent.getStringExtra("transitionName")
        val extraPhotos = intent.getStringArrayListExtra("photos")
        this.photos.addAll(extraPhotos ?: ArrayList())
        thumbWidth = intent.getIntExtra("thumbWidth", 0)
        thumbHeight = intent.getIntExtra("thumbHeight", 0)
        // An empty list or a zero thumbnail width or height finishes at once, returning index 0.
        if (this.photos.isEmpty() || thumbWidth == 0 || thumbHeight == 0) {
            startPostponedEnterTransition()
            setResult(-2, Intent().putExtra("position", 0))
            finishAfterTransition()
        } else {
            position = intent.getIntExtra("position", 0)
            // The index is clamped into range. With 3 photos, 7 becomes 2 and -1 becomes 0.
            if (position < 0) {
                position = 0
            } else if (position >= this.photos.size) {
                position = this.photos.size - 1
            }
            // Each dot is 4dp square with a 4dp left gap, except the first. The dot at the clamped
            // index starts out checked.
            if (this.photos.size > 1) {
                (0 until this.photos.size).forEach {
                    val view = View(this)
                    if (position == it) {
                        view.setBackgroundResource(R.drawable.icon_dot_checked)
                    } else {
                        view.setBackgroundResource(R.drawable.icon_dot_unchecked)
                    }
                    val lp = LinearLayout.LayoutParams(ScreenUtil.dp2px(4), ScreenUtil.dp2px(4))
                    if (it != 0) lp.leftMargin = ScreenUtil.dp2px(4)
                    photoViewIndicator.addView(view, lp)
                }
            }
            // Keeps up to five pages on each side of the current one alive.
            viewPager.offscreenPageLimit = 5
            viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment {
                    val fragment = PhotoViewerPagerItemFragment()
                    fragment.setData(photos[position], thumbWidth, thumbHeight)
                    return fragment
                }

                // Listeners are attached here rather than in getItem, so fragments the adapter
                // reuses without calling getItem also get them.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val fragment = super.instantiateItem(container, position) as PhotoViewerPagerItemFragment
                    fragment.setOnThumbLoadedListener(onThumbLoadedListener)
                    fragment.setOnClickListener(onClickListener)
                    return fragment
                }

                override fun getCount(): Int {
                    return photos.size
                }
            }
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Clears the old dot using the stored index before the new index overwrites
                    // it.
                    photoViewIndicator.getChildAt(this@PhotoViewerActivity.position).setBackgroundResource(R.drawable.icon_dot_unchecked)
                    photoViewIndicator.getChildAt(position).setBackgroundResource(R.drawable.icon_dot_checked)
                    this@PhotoViewerActivity.position = position
                }
            })
            // Runs after the adapter is set, so the pager opens at the clamped index.
            viewPager.setCurrentItem(position)
        }
    }

    override fun onBackPressed() {
        setResult(-2, Intent().putExtra("position", position))
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With an OK result whose "action" extra is 2, each fragment in the manager is passed the
        // current photo. Missing data reads as -1 and is ignored.
        if (requestCode == 28) {
            if (Activity.RESULT_OK == resultCode && 2 == (data?.getIntExtra("action", -1) ?: -1)) {
                supportFragmentManager.fragments.forEach {
                    (it as PhotoViewerPagerItemFragment).onVIPOpened(photos[viewPager.currentItem])
                }
            }
        }
    }
}
