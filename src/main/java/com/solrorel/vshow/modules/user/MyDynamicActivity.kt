/*
 * Shows the user's own content in two swipeable pages, each a HomePageDynamicFragment built by
 * initFragment, with a sliding indicator and tab labels that carry counts. When
 * ChannelLibrary.isAbroad is false, a filter button opens a PopupSmallSelector whose choice is
 * stored in selectType and passed to every page through screen(). The same flag picks the action
 * button: when true, a plain button opens AddDynamicActivity; otherwise showActionButton builds a
 * FloatingActionMenu whose open and close animations resize its two sub buttons and show or hide
 * their labels and backdrop. The fragments list must be filled before the pager adapter is set,
 * because the adapter reads the list directly.
 */
package com.solrorel.vshow.modules.user

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.DateMapList
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.modules.party.AddPartyActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.PopupSmallSelector
import com.solrorel.vshow.widgets.floatactionmenu.FloatingActionMenu
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton
import kotlinx.android.synthetic.main.activity_my_dynamic.*

class MyDynamicActivity : AppBarActivity() {

    // Created only when isAbroad is false. The click handler can use it with !! because it is
    // assigned in onCreate, before any click can arrive.
    private var smallSelector: PopupSmallSelector? = null
    private var floatMenu: FloatingActionMenu? = null
    // Holds the time of the last popup dismissal. The filter button ignores a tap within 100 ms of
    // this, so the tap that closes the popup does not reopen it at once.
    private var dismissTime = 0L
    private var screenButton: ImageView? = null
    // The order of this list is the page order: index 0 has no type, and index 1 has type 1. The
    // adapter and the filter callback both read it.
    private val fragments = ArrayList<BaseFragment>()
    private var pageScrolledPosition = 0
    // The pixel distance the indicator moves per page, equal to dp2px(164). Page 1 puts the
    // indicator at 1 × tabSize.
    private val tabSize = ScreenUtil.dp2px(82 + 82)
    // The id of the current filter. It starts as "0", the id of the view_all item, and is handed
    // to the popup so the popup can mark the active choice.
    private var selectType = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_dynamic)
        setTitle(getString(R.string.dynamic))
        // The ids "0", "1" and "2" are the strings that reach HomePageDynamicFragment.screen when
        // the user picks an item.
        val mapItems = ArrayList<DateMapList.MapData.MapValue>()
        mapItems.add(DateMapList.MapData.MapValue("0", getString(R.string.view_all)))
        mapItems.add(DateMapList.MapData.MapValue("1", getString(R.string.only_dynamic)))
        mapItems.add(DateMapList.MapData.MapValue("2", getString(R.string.only_date)))
        if (!ChannelLibrary.isAbroad) {
            screenButton = ImageView(this)
            val button = screenButton
            val width = ScreenUtil.dp2px(40)
            val height = ScreenUtil.dp2px(44)
            val layoutParams = ConstraintLayout.LayoutParams(width, height)
            button!!.layoutParams = layoutParams
            button.setPadding(ScreenUtil.dp2px(12), ScreenUtil.dp2px(12), ScreenUtil.dp2px(8), ScreenUtil.dp2px(12))
            button.setImageResource(R.drawable.icon_sy_sxdq)
            button.onClick {
                // Ignore the tap that has just dismissed the popup
                if (System.currentTimeMillis() - dismissTime < 100) return@onClick
                // The callback stores the picked id, so the next popup opens on it. It then
                // forwards the id to each HomePageDynamicFragment in the list, so both pages are
                // filtered, not just the visible one.
                smallSelector!!.show(screenButton!!, selectType, mapItems) { id, _ ->
                    selectType = id
                    for (fragment in fragments) {
                        if (fragment is HomePageDynamicFragment) {
                            fragment.screen(id)
                        }
                    }
                }
            }
            smallSelector = PopupSmallSelector(this)

            // Records when the popup closes, for the 100 ms check in the click handler above.
            smallSelector!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    dismissTime = System.currentTimeMillis()
                }
            })
            setExtraButtonLayout(button!!)
        }
        initView()
    }

    // Closes an open floating menu with its animation when the activity pauses, so the menu is not
    // still open after returning from AddDynamicActivity or AddPartyActivity. floatMenu is null
    // when isAbroad is true, which is why it is checked first.
    override fun onPause() {
        super.onPause()
        if (floatMenu != null) {
            if (floatMenu!!.isOpen()) {
                floatMenu!!.close(true)
            }
        }
    }

    // Rebuilds both tab labels as "label count", in the same format initView uses. For example,
    // counts 3 and 5 give "<my_dynamic> 3" and "<my_partake> 5".
    fun setTabCount(dynamicCount: Int, dynamicJoinCount: Int) {
        myDynamicTab.text = getString(R.string.my_dynamic) + " " + dynamicCount
        myDynamicInteractTab.text = getString(R.string.my_partake) + " " + dynamicJoinCount
    }

    // initFragment runs first because getCount and getItem read fragments as soon as the adapter
    // is set.
    private fun initView() {
        initFragment()
        // Each count falls back to 0 when the extra is absent.
        val dynamicCount = intent.getIntExtra("dynamicCount", 0)
        val dynamicJoinCount = intent.getIntExtra("dynamicJoinCount", 0)
        // With this behavior, only the visible page is resumed. Because getItemPosition returns
        // POSITION_NONE, the pager treats every page as changed on notifyDataSetChanged and
        // rebuilds it.
        myDynamicViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): BaseFragment = fragments[position]
            override fun getCount(): Int = fragments.size
            override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
        }
        myDynamicViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Moves the indicator only mid-swipe; an offset of 0 is left to onPageSelected and
                // the idle handler. For example, position 0 with offset 0.25 places the indicator
                // at 0.25 × tabSize.
                if (positionOffset > 0 && positionOffset < 1) {
                    myDynamicIndicator.translationX = position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageSelected(position: Int) {
                // The indicator snaps to the selected page; a page that differs from the last
                // recorded one is also recorded.
                if (pageScrolledPosition == position) {
                    myDynamicIndicator.translationX = tabSize * position.toFloat()
                } else {
                    pageScrolledPosition = position
                    myDynamicIndicator.translationX = tabSize * position.toFloat()
                }
                // Page 0 shows the first tab in white and the second in disabledTextColor. Any
                // other page swaps the two colors.
                if (position == 0) {
                    myDynamicTab.setTextColor(resources.getColor(R.color.white))
                    myDynamicInteractTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                } else {
                    myDynamicTab.setTextColor(resources.getColor(R.color.disabledTextColor))
                    myDynamicInteractTab.setTextColor(resources.getColor(R.color.white))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // When scrolling stops, the indicator snaps to a whole multiple of tabSize, which
                // clears any fractional offset left by the last onPageScrolled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    myDynamicIndicator.translationX = tabSize * myDynamicViewPager.currentItem.toFloat()
                }
            }
        })
        // The hex literal is a Long because it exceeds Int.MAX_VALUE, so toInt() is needed to pass
        // it as an ARGB color int.
        waveView.setWaveColor(0xff7563e9.toInt())
        waveView.setDuration(500)
        waveView.startAnimation()
        // The abroad button opens AddDynamicActivity only when checkIdentity reports true.
        // Otherwise the tap does nothing.
        if (ChannelLibrary.isAbroad) {
            findViewById<ImageView>(R.id.actionButton).onClick {
                UserHelper.checkIdentity(this) {
                    if (it) {
                        startActivity(Intent(this, AddDynamicActivity::class.java))
                    }
                }
            }
        } else {
            showActionButton()
        }
        myDynamicTab.text = getString(R.string.my_dynamic) + " " + dynamicCount
        myDynamicInteractTab.text = getString(R.string.my_partake) + " " + dynamicJoinCount
        // Tapping a tab only changes currentItem. The page change listener then moves the
        // indicator and recolors the tabs.
        myDynamicTab.onClick {
            myDynamicViewPager.currentItem = 0
        }
        myDynamicInteractTab.onClick {
            myDynamicViewPager.currentItem = 1
        }
        // The full-screen backdrop is visible only while the menu is open, so a tap on it closes
        // the menu.
        actionButtonFullBg.onClick {
            floatMenu!!.close(true)
        }
    }

    // Both pages get the uid from PreferencesManager. Only the second page also gets type 1, and
    // that difference is what separates the two tabs.
    private fun initFragment() {
        val fragment1 = HomePageDynamicFragment()
        val bundle11 = Bundle()
        bundle11.putInt("uid", PreferencesManager.uid)
        fragment1.arguments = bundle11
        fragments.add(fragment1)

        val fragmentHomepage = HomePageDynamicFragment()
        val bundle12 = Bundle()
        bundle12.putInt("uid", PreferencesManager.uid)
        bundle12.putInt("type", 1)
        fragmentHomepage.arguments = bundle12
        fragments.add(fragmentHomepage)
    }

    private fun showActionButton() {
        val actionIcon = ImageView(this)
        actionIcon.setImageResource(R.drawable.icon_personal_post)
        findViewById<ImageView>(R.id.actionButton).backgroundTintList = ColorTintUtil.getColorAccentTint()
        // Cancels any running animation before resetting alpha and scale, then pops the button in
        // from 0.32 scale and full transparency to full size over 200 ms.
        findViewById<ImageView>(R.id.actionButton).animate().cancel()
        findViewById<ImageView>(R.id.actionButton).alpha = 0f
        findViewById<ImageView>(R.id.actionButton).scaleX = 0.32f
        findViewById<ImageView>(R.id.actionButton).scaleY = 0.32f
        findViewById<ImageView>(R.id.actionButton).animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start()
        val dynamicIcon = ImageView(this)
        dynamicIcon.setImageResource(R.drawable.fdt_icon)
        val partyIcon = ImageView(this)
        partyIcon.setImageResource(R.drawable.fyh_icon)
        val subButton1 = SubActionButton.Builder(this).setContentView(dynamicIcon).build()
        subButton1.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)
        // The label views are created here but are attached only when the open animation ends, and
        // they are removed again when the close animation starts.
        val subButton1Text = TextView(this)
        subButton1Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        subButton1Text.setTextColor(Color.parseColor("#ffffff"))
        subButton1Text.setMaxLines(1)
        subButton1Text.ellipsize = android.text.TextUtils.TruncateAt.END
        subButton1Text.text = getString(R.string.dynamic)
        val subButton2 = SubActionButton.Builder(this).setContentView(partyIcon).build()
        subButton2.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)
        val subButton2Text = TextView(this)
        subButton2Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        subButton2Text.setTextColor(Color.parseColor("#ffffff"))
        subButton2Text.setMaxLines(1)
        subButton2Text.ellipsize = android.text.TextUtils.TruncateAt.END
        subButton2Text.text = getString(R.string.date_list_title)
        val builder = FloatingActionMenu.Builder(this)
        // The sub buttons are added in this order, so the dynamic button comes first and the party
        // button second.
        floatMenu = builder.addSubActionView(subButton1).addSubActionView(subButton2).attachTo(findViewById<ImageView>(R.id.actionButton)).build()
        // The menu closes and the next screen opens only when checkIdentity passes. If the check
        // fails, the menu stays open.
        subButton1.onClick {
            UserHelper.checkIdentity(this) {
                if (it) {
                    floatMenu!!.close(true)
                    startActivity(Intent(this, AddDynamicActivity::class.java))
                }
            }
        }
        subButton2.onClick {
            UserHelper.checkIdentity(this) {
                if (it) {
                    floatMenu!!.close(true)
                    startActivity(Intent(this, AddPartyActivity::class.java))
                }
            }
        }
        floatMenu!!.setStateChangeListener(object : FloatingActionMenu.MenuStateChangeListener {
            // Rotates the main button from 0° to −45°. At the start, it shows both backgrounds and
            // fades the backdrop in over 200 ms. At the end, it grows each sub button to dp2px(70)
            // height and attaches its label.
            override fun onMenuOpened(menu: FloatingActionMenu?) {
                findViewById<ImageView>(R.id.actionButton).rotation = 0f
                val pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -45f)
                val animation = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.actionButton), pvhR)
                animation.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        subButton1.layoutParams = subButton1.layoutParams.apply { height = ScreenUtil.dp2px(35 + 35) }
                        subButton1.setTextView(subButton1Text, null)
                        subButton2.layoutParams = subButton2.layoutParams.apply { height = ScreenUtil.dp2px(35 + 35) }
                        subButton2.setTextView(subButton2Text, null)
                    }

                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {
                        findViewById<ImageView>(R.id.actionButtonBg).visibility = View.VISIBLE
                        findViewById<View>(R.id.actionButtonFullBg).visibility = View.VISIBLE
                        findViewById<View>(R.id.actionButtonFullBg).animate().cancel()
                        findViewById<View>(R.id.actionButtonFullBg).alpha = 0f
                        findViewById<View>(R.id.actionButtonFullBg).animate().alpha(1f).setDuration(200).start()
                    }

                })
                animation.start()
            }

            override fun onMenuClosed(menu: FloatingActionMenu?) {
                // Rotation is set to −45° before animating to 0°, so the close animation always
                // runs over the full range.
                findViewById<ImageView>(R.id.actionButton).rotation = -45f
                val pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0f)
                val animation = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.actionButton), pvhR)
                animation.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        // The hide is delayed by 200 ms to match the backdrop fade that starts
                        // below. Hiding earlier would cut the fade short.
                        findViewById<ImageView>(R.id.actionButtonBg).postDelayed({
                            findViewById<ImageView>(R.id.actionButtonBg).visibility = View.GONE
                            findViewById<View>(R.id.actionButtonFullBg).visibility = View.GONE
                        }, 200)
                        findViewById<View>(R.id.actionButtonFullBg).animate().cancel()
                        findViewById<View>(R.id.actionButtonFullBg).alpha = 1f
                        findViewById<View>(R.id.actionButtonFullBg).animate().alpha(0f).setDuration(200).start()
                    }

                    // Labels are removed and the sub buttons shrunk to dp2px(48) height as the
                    // rotation begins, which undoes what the open animation's end added.
                    override fun onAnimationStart(animation: Animator?) {
                        subButton1.removeView(subButton1Text)
                        subButton1.layoutParams = subButton1.layoutParams.apply { height = ScreenUtil.dp2px(24 + 24) }
                        subButton2.removeView(subButton2Text)
                        subButton2.layoutParams = subButton2.layoutParams.apply { height = ScreenUtil.dp2px(24 + 24) }
                    }

                })
                animation.start()
            }

        })
    }
}
