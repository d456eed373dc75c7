/*
 * Shows four meet cards in a slide-switch layout under the status bar, with a button that opens a
 * country selector. The cards are created on lazy load. While the fragment is resumed the screen
 * is kept on, and resume and pause are passed to every card. A country picked in the selector is
 * sent to each card by its short name.
 */
package com.solrorel.vshow.modules.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.CountryCodeList
import com.solrorel.vshow.modules.pub.LocaleSelectorActivity
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.MeetCardView
import com.solrorel.vshow.widgets.SlideSwitchCardLayout

class IndexMeetFragment : BaseFragment() {
  /**
   * Filled only in onLazyLoad, so until then the resume, pause and country loops do nothing.
   */
  private val meetCards = ArrayList<MeetCardView>()

  override val layoutId get() = R.layout.fragment_index_meet

  override fun initView() {
    // 状态栏高度
    requireView().findViewById<View>(R.id.topLine).let {
      (it.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
    }

    // 国家选择
    requireView().findViewById<ImageView>(R.id.switchLocaleButton).onClick {
      // Request code 2 is the value onActivityResult checks to recognise the country selector's
      // reply.
      startActivityForResult(
          Intent(context, LocaleSelectorActivity::class.java),
          2
      )
    }
    PressEffectUtil.addPressEffect(requireView().findViewById(R.id.switchLocaleButton))
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // 取消监听
    PressEffectUtil.removePressEffect(requireView().findViewById(R.id.switchLocaleButton))
  }

  override fun onResume() {
    super.onResume()

    // 防止息屏
    requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // 恢复
    meetCards.forEach {
      it.onResume()
    }
  }

  override fun onPause() {
    super.onPause()

    // 允许息屏
    requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // 暂停
    meetCards.forEach {
      it.onPause()
    }
  }

  override fun onLazyLoad() {
    // Clearing first means a repeated lazy load replaces the cards instead of adding more, so
    // there are always exactly four.
    meetCards.clear()
    for (i in 0 until 4) {
      meetCards.add(MeetCardView(requireContext()))
    }
    requireView().findViewById<SlideSwitchCardLayout>(R.id.slideSwitchCardLayout)
        .setCards(*meetCards.toTypedArray())
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Cancelled results are ignored, and the cards keep their current country.
    if (resultCode == Activity.RESULT_OK) {
      // 选择国家
      if (requestCode == 2) {
        // The selector must return a CountryCode under "resultData", because data is asserted
        // non-null and cast directly.
        val resultData =
            data!!.getSerializableExtra("resultData") as CountryCodeList.CountryCode
        meetCards.forEach {
          it.onCountryChanged(resultData.shortName)
        }
      }
    }
  }
}
