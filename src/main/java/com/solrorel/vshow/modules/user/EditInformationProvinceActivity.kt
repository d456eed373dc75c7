/*
 * Shows a list of provinces for the user's country and hands the chosen province and city back to
 * whichever screen started it. The province list is fetched once, on the first window focus,
 * sorted by initial, and stored in provinceList, which both the adapter and the A–Z navigation bar
 * read. Tapping a row opens the city screen for that province. When the city screen returns OK,
 * its "province" and "city" extras are passed back to this screen's caller and this screen closes.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.withDefaultDispatcher
import com.solrorel.vshow.model.ProvinceCodeList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.AZNavigationBar
import com.solrorel.vshow.widgets.OnItemTouchListener
import com.solrorel.vshow.widgets.PopLoading
import kotlinx.android.synthetic.main.me_edit_information_location_activity.*

class EditInformationProvinceActivity : AppBarActivity() {
  // Set to false after the first focused initData call, so later focus changes do not fetch the
  // list again.
  private var needRefresh = true
  // Kept sorted by initial, so the navigation bar's indexOfFirst lands on the first province with
  // that letter.
  internal var provinceList = ArrayList<ProvinceCodeList.Province>()
  private lateinit var adapter: EditInfomationProvinceListAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.me_edit_information_location_activity)
    initView()
  }

  // Any request code is accepted; only the city screen is started for a result here, with request
  // code 0.
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK) {
      val intent = Intent()
      val bundle = Bundle()
      // The city screen's extras are copied into a new result, so this screen's caller gets both
      // the province and the city.
      bundle.putString("province", data!!.getStringExtra("province"))
      bundle.putString("city", data.getStringExtra("city"))
      intent.putExtras(bundle)
      setResult(Activity.RESULT_OK, intent)
      finish()
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (needRefresh && hasFocus) {
      initData()
      needRefresh = false
    }
  }

  private fun initView() {
    setTitle(getString(R.string.select_province))
    locationList.layoutManager = LinearLayoutManager(this@EditInformationProvinceActivity)
    (locationList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    (locationList.itemAnimator as SimpleItemAnimator).changeDuration = 0L
    locationList.setHasFixedSize(true)
    adapter = EditInfomationProvinceListAdapter(this@EditInformationProvinceActivity)
    locationList.adapter = adapter
    // The name and code come from the adapter row at the tapped position. The city screen's result
    // is handled in onActivityResult.
    locationList.addOnItemTouchListener(object : OnItemTouchListener(locationList) {
      override fun onItemClick(holder: RecyclerView.ViewHolder?, position: Int) {
        val intent = Intent(this@EditInformationProvinceActivity, EditInformationCityActivity::class.java)
        intent.putExtra("province", adapter.getItem(position).name)
        intent.putExtra("province_code", adapter.getItem(position).code)
        startActivityForResult(intent, 0)
      }

      override fun onLongItemClick(holder: RecyclerView.ViewHolder?, position: Int) {

      }
    })

    navigationBar.setOnNavigationListener { value ->
      launchWithMainDispatcher {
        // Look up the first province with the selected initial off the main thread
        val result = withDefaultDispatcher {
          provinceList.indexOfFirst { province -> province.char == value }
        }
        // indexOfFirst returns -1 when no province has that initial, and in that case the list
        // does not scroll.
        if (result >= 0) {
          locationList.scrollToPosition(result)
        }
      }
    }
  }

  private fun initData() {
    post(this, "user/info")
        .addParam("infos", Apis.getApiUserInfo("province_list"))
        .addParam("country", PreferencesManager.userCountry)
        .start(ProvinceCodeList::class.java) {
          // The list is cleared and refilled only on success, so a failed request leaves any
          // earlier list in place.
          if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            provinceList.clear()
            provinceList.addAll(it.provinceList.sortedBy { it.char })
            adapter.setData(provinceList)
          }
          // The loading popup is dismissed whether or not the request succeeded.
          PopLoading.dismiss(this@EditInformationProvinceActivity)
        }
  }
}
