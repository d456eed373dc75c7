/*
 * Lets the user view and edit their own tags. onCreate adds a save button to the app bar, binds
 * both adapters, then fetches the user's current tags and the system tag catalogue in one request.
 * The fetched names seed currentSelectedTagArr, the single list that the counter label and the
 * selected-tags adapter read. addSelectedTag and removeSelectedTag change that list and refresh
 * the views, and the save button sends it as one comma-joined string. initView must run before the
 * load, because the response callback uses both lateinit adapters.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.UserTagList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.TagSelectedAdapter

class AddTagActivity : AppBarActivity() {

    private lateinit var allTagListAdapter: AllTagListAdapter
    private lateinit var selectedTagAdapter: TagSelectedAdapter
    /**
     * Tag names in the order they were added. Nothing here filters duplicates, so adding the same
     * name twice stores it twice, and remove then drops only the first copy.
     */
    var currentSelectedTagArr = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_tag)

        setTitle(getString(R.string.tag))
        val rightLayout = LayoutInflater.from(this).inflate(R.layout.add_tag_activity_extra_button_layout, null, false)
        setExtraButtonLayout(rightLayout)

        val btnSaveTag = findViewById<TextView>(R.id.saveTagButton)
        btnSaveTag.onClick {
            saveTagToServer()
        }
        initView()
        loadTagDataFromServer()
    }

    private fun initView() {
        selectedTagAdapter = TagSelectedAdapter(this)
        allTagListAdapter = AllTagListAdapter(this)

        findViewById<RecyclerView>(R.id.topicSelectedList).adapter = selectedTagAdapter

        findViewById<RecyclerView>(R.id.allTagList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.allTagList).adapter = allTagListAdapter
    }

    private fun loadTagDataFromServer() {
        post(this,"user/info")
            .addParam("infos", Apis.getApiUserInfo("tag_list", "tag_system_data"))
            .start(UserTagList::class.java) {
                // On any other error code, nothing in the callback runs, so the lists and the
                // counter label stay unset.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val count = it.tag_list.size
                    for (i in 0 until count) {
                        currentSelectedTagArr.add(it.tag_list[i].name)
                    }

                    findViewById<TextView>(R.id.tvSelectedTopic).text = getString(R.string.tag_selected, currentSelectedTagArr.size)

                    selectedTagAdapter.setData(currentSelectedTagArr)
                    allTagListAdapter.setData(it.tag_system_data)

                    // The layout manager is rebuilt from the current names and replaces the
                    // previous one.
                    val spanSize = OtherUtil.calcSpanSize(this@AddTagActivity, currentSelectedTagArr, 1.5f)
                    findViewById<RecyclerView>(R.id.topicSelectedList).layoutManager = spanSize
                }
            }
    }

    private fun saveTagToServer() {
        post(this, "user/set")
            .addParam("key", "tag")
            .addParam("value", createApiTagInfo(currentSelectedTagArr))
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    ToastUtils.showToast(R.string.set_success)
                    finish()
                }
                else {
                    ToastUtils.showToast(R.string.set_failed)
                }
            }
    }

    /**
     * Example: ["a", "bc"] builds "a,bc,", and the substring drops the trailing comma to give
     * "a,bc".
     */
    private fun createApiTagInfo(arr: ArrayList<String>): String {
        // Returning early for an empty list avoids substring(0, -1), which would throw.
        if (arr.size == 0)
            return ""
        val sb = StringBuilder("")
        for (s in arr) {
            sb.append(s)
            sb.append(",")
        }

        return sb.substring(0, sb.length - 1)
    }

    /**
     * Updates the counter and rebuilds the layout manager before the adapter gets the grown list.
     */
    fun addSelectedTag(name: String) {
        currentSelectedTagArr.add(name)
        findViewById<TextView>(R.id.tvSelectedTopic).text = getString(R.string.tag_selected, currentSelectedTagArr.size)
        val spanSize = OtherUtil.calcSpanSize(this@AddTagActivity, currentSelectedTagArr, 1.5f)
        findViewById<RecyclerView>(R.id.topicSelectedList).layoutManager = spanSize

        selectedTagAdapter.setData(currentSelectedTagArr)
    }

    fun removeSelectedTag(name: String) {
        // Removes by equality; if the name is absent, the list is unchanged but the views are
        // still refreshed.
        currentSelectedTagArr.remove(name)
        findViewById<TextView>(R.id.tvSelectedTopic).text = getString(R.string.tag_selected, currentSelectedTagArr.size)
        selectedTagAdapter.setData(currentSelectedTagArr)

        // Notifying the catalogue adapter as well lets its rows redraw.
        allTagListAdapter.notifyDataSetChanged()
        selectedTagAdapter.notifyDataSetChanged()
    }

    override fun finish() {
        // Every way of leaving this screen, including back navigation, reports RESULT_OK to the
        // caller, not only a successful save.
        setResult(Activity.RESULT_OK)
        super.finish()
    }
}
