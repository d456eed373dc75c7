/*
 * Shows one user's photos as a three-column grid of square thumbnails, fetched page by page from
 * the "user/info" endpoint. onLazyLoad reads uid, photoPrivate and gender from the arguments and
 * loads page 1. Pull-to-refresh and load-more move pageIndex and call getDataFromServer, which
 * fills datas and notifies the adapter. The adapter blurs and locks thumbnails unless the album is
 * the viewer's own, photoPrivate is 1 or gender is not 2. Clicks open the viewer; long clicks on
 * the own album offer set-avatar or delete, and a delete refetches the current page to backfill
 * the grid.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithDefaultDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AlbumList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.AlbumListEmptyView
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_home_page_album.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomePageAlbumFragment : BaseFragment() {

    /**
     * Backing list shared by the adapter, both listeners and the delete flow; item view tags index
     * into it.
     */
    val datas = ArrayList<User.Photo>()
    private var uid = 0
    private var photoPrivate = 0
    private var gender = 2
    /**
     * Page numbers start at 1; load-more increments it before the request and a failed request
     * rolls it back.
     */
    var pageIndex = 1
    private var isMyAlbumList = false
    /**
     * One shared LayoutParams instance is assigned to every item view, so every cell gets the same
     * size.
     */
    private lateinit var itemParams: RecyclerView.LayoutParams
    private lateinit var recyclerStatus: LoadStatus
    private lateinit var albumAdapter: AlbumAdapter

    override val layoutId: Int get() {
        return R.layout.fragment_home_page_album
    }

    override fun initView() {

        val gridViewItemMargin = ScreenUtil.dp2px(1)
        val gridViewItemHeight = ScreenUtil.dp2px(108f)
        val column = 3
        // The grid width passed in is the screen width minus 6dp; the result supplies the
        // spanCount and itemWidth used below.
        val gridViewItemAttr = OtherUtil.calcGridViewItemAttributes(
                resources.displayMetrics.widthPixels - ScreenUtil.dp2px(6),
                gridViewItemHeight,
                gridViewItemMargin,
                column
        )

        // Cells are square: itemWidth is used for both dimensions, and gridViewItemHeight does not
        // size the cell here.
        itemParams = RecyclerView.LayoutParams(gridViewItemAttr.itemWidth, gridViewItemAttr.itemWidth)

        recyclerView.layoutManager = GridLayoutManager(context, gridViewItemAttr.spanCount, RecyclerView.VERTICAL, false)

        val emptyView = AlbumListEmptyView(context!!)
        emptyView.setNoDataText(getString(R.string.no_album_data))
        recyclerView.setEmptyView(emptyView)
        recyclerView.setFooterViewPadding(0,0,0,ScreenUtil.dp2px(80))

        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // 将每行剩余的宽度平均分到各列两侧
                val spanCount = gridViewItemAttr.spanCount
                // Example: parent 1080px, itemWidth 350px, 3 spans gives (1080 - 1050) / 6 = 5px
                // on every side; coerceAtLeast stops negative offsets when the items are wider
                // than the parent.
                val space = ((parent.width - gridViewItemAttr.itemWidth * spanCount) / (spanCount * 2)).coerceAtLeast(0)
                outRect.set(space, space, space, space)
            }
        })

        recyclerView.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> {
                    refreshData()
                }
                LoadStatus.STATUS_LOADING_MORE -> {
                    // Incremented before the request; getDataFromServer decrements it again if the
                    // request fails.
                    pageIndex++
                    getDataFromServer()
                }
                else -> {}
            }
        }

        albumAdapter = AlbumAdapter()
        recyclerView.adapter = albumAdapter
    }

    override fun onResume() {
        super.onResume()
        vipHint.isSelected = true
    }

    override fun onLazyLoad() {
        // Without a "uid" argument the logged-in user's own album is shown, which also makes
        // isMyAlbumList true.
        uid = arguments!!.getInt("uid", PreferencesManager.uid)
        photoPrivate = arguments!!.getInt("photoPrivate")
        gender = arguments!!.getInt("gender")
        isMyAlbumList = uid == PreferencesManager.uid
        recyclerStatus = LoadStatus.STATUS_REFRESHING
        recyclerView.setLoadStatus(recyclerStatus)
        getDataFromServer()
        // The synthetic view reference can be null when the fragment has no view.
        if (vipHint != null) {
            setVIPHintStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (vipHint != null) {
            setVIPHintStatus()
        }
    }

    /**
     * Pull-to-refresh is allowed only when range is exactly 0. Any exception is swallowed, for
     * example when the view does not exist yet.
     */
    fun onRangeChanged(range: Float) {
        try {
            recyclerView.setEnablePullToRefresh(range == 0f)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * New photos go to the front of the list; the work switches to the main thread because the
     * adapter must be notified there.
     */
    fun onAlbumAdded(albumList: List<User.Photo>) {
        launchWithDefaultDispatcher {
            withContext(Dispatchers.Main) {
                datas.addAll(0, albumList)
                albumAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun refreshData() {
        pageIndex = 1
        recyclerStatus = LoadStatus.STATUS_REFRESHING
        recyclerView.setLoadStatus(recyclerStatus)
        getDataFromServer()
    }

    /**
     * A nonzero startTime marks a backfill after a delete: the list is kept even for page 1, and
     * photos whose id is already listed are skipped. Each page asks for 40 photos.
     */
    private fun getDataFromServer(startTime: Long = 0) {
        post("user/info").addParam("infos", Apis.getApiUserInfo("photo_list", "photo_count"))
                .addParam("page", pageIndex).addParam("page_size", 40).addParam("uid", uid)
                .start(AlbumList::class.java) { albumList ->
                    if (albumList.requestErrorCode == ErrorCode.NO_ERROR) {
                        // Only a normal page-1 load (refresh or first load) replaces the list.
                        if (startTime == 0L && pageIndex == 1) {
                            datas.clear()
                        }
                        // 删除后补拉时跳过列表中已有的照片
                        datas.addAll(albumList.photo_list.filter { photo -> datas.none { it.id == photo.id } })
                        albumAdapter.notifyDataSetChanged()
                        recyclerStatus = LoadStatus.STATUS_NORMAL
                    } else if (pageIndex > 1) {
                        pageIndex--
                    }
                    // Both outcomes return the view to the normal state, which ends the refresh or
                    // load-more indicator.
                    recyclerStatus = LoadStatus.STATUS_NORMAL
                    recyclerView.setLoadStatus(recyclerStatus)
                }
    }

    /**
     * The own album never shows the hint and sends no request. Otherwise the server decides:
     * is_see_photo 0 hides the hint, and any other value shows see_photo_text. On a request error
     * the hint is left unchanged.
     */
    private fun setVIPHintStatus() {
        if (isMyAlbumList) {
            vipHint.visibility = View.GONE
        } else {
            post("user/info").addParam("infos", Apis.getApiUserInfo("see_photo_text", "is_see_photo")).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val jsonObject = JSONObject(it.value)
                    if (jsonObject.optInt("is_see_photo") == 0) {
                        vipHint.visibility = View.GONE
                    } else {
                        vipHint.text = jsonObject.optString("see_photo_text") ?: ""
                        vipHint.visibility = View.VISIBLE
                    }

                }
            }


        }
    }

    /**
     * Each holder receives the shared itemParams and the fragment's single click and long-click
     * listeners.
     */
    private inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val thumbView: ImageView
        val underReviewView: TextView
        val lockFlagView: ImageView

        init {
            itemView.layoutParams = itemParams
            thumbView = itemView.findViewById(R.id.thumbView)
            underReviewView = itemView.findViewById(R.id.underReviewView)
            lockFlagView = itemView.findViewById(R.id.lockFlag)
            itemView.setOnClickListener(onItemClickListener)
            itemView.setOnLongClickListener(onItemLongClickListener)
        }
    }

    private inner class AlbumAdapter : RecyclerView.Adapter<AlbumViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            return AlbumViewHolder(inflater.inflate(R.layout.album_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            val item = datas[position]
            if (isMyAlbumList || photoPrivate == 1 || gender != 2) {
                //看自己的相册、相册不加锁或 gender 不为 2 时不需要加模糊图
                holder.lockFlagView.visibility = View.GONE
                ImageLoader.displayImage(this@HomePageAlbumFragment,
                        item.filename,
                        holder.thumbView,
                        360,
                        360)
            } else {
                holder.lockFlagView.visibility = View.VISIBLE
                ImageLoader.displayImage(this@HomePageAlbumFragment,
                        item.filename,
                        holder.thumbView,
                        false,360,360,
                        if (isMyAlbumList) "" else "sharpen,160/bright,16/contrast,16/blur,r_50,s_24")
            }
            // The "under review" label shows unless public_at is set and not "0".
            holder.underReviewView.visibility = if (item.public_at != null && item.public_at != "0")  View.GONE else View.VISIBLE
            // The listeners read the position from this tag, so the tag stays correct only while
            // bound holders are rebound after removals.
            holder.itemView.tag = position
        }
    }

    /**
     * Opens the viewer for the tapped photo. It passes the same 360x360 size and blur parameters
     * the grid uses, plus ownership, photoPrivate and gender.
     */
    private val onItemClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            view.transitionName = "albumPhotoViewer"
            AlbumViewerActivity.to(activity as RootActivity,
                    view,
                    datas[view.tag as Int].id.toInt(),
                    datas[view.tag as Int].filename,
                    isMyAlbumList,
                    360,
                    360,
                    "sharpen,160/bright,16/contrast,16/blur,r_50,s_24",
                    photoPrivate,
                    gender)
        }
    }

    /**
     * Returns true in every case, so the long click is consumed even when no menu is shown for
     * another user's album.
     */
    private val onItemLongClickListener = View.OnLongClickListener { view ->
        if (isMyAlbumList) {
            onItemLongClicked(view.tag as Int)
        }
        true
    }

    private fun onItemLongClicked(position: Int) {
        val builder = BSheetDialog.Builder(context!!)
        // "Set avatar" (action 1) is offered only when public_at is positive. "Delete" (action 2)
        // is always offered.
        if (datas[position].public_at.toLong() > 0) {
            builder.addItem(1, R.string.set_avatar)
        }
        builder.addItem(2, R.string.delete).setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(action: Int) {
                when (action) {
                    1 -> setAvatar(datas[position].filename)
                    2 -> delPhoto(position)
                }
            }

        }).build().show()
    }

    private fun delPhoto(position: Int) {
        // Guards against a stale position from the tag before the request starts.
        if (datas.size > position) {
            val photo = datas[position]
            PopLoading.show(context!!)
            post("photo/delete").addParam("id", photo.id).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // The list may have changed while the request was running, so the photo is
                    // looked up again before removing.
                    val index = datas.indexOfFirst { p -> p.id == photo.id }
                    if (index >= 0) {
                        // The status is set to normal during the removal and restored from
                        // recyclerStatus afterward.
                        recyclerView.setLoadStatus(LoadStatus.STATUS_NORMAL)
                        datas.removeAt(index)
                        albumAdapter.notifyItemRemoved(index)
                        if (datas.isNotEmpty()) {
                            // Rebinds the items after the removed one so that their position tags
                            // shift down by one.
                            albumAdapter.notifyItemRangeChanged(index, datas.size - index)
                        }
                        recyclerView.setLoadStatus(recyclerStatus)
                        // Refetches the current pageIndex to fill the gap. A nonzero start time
                        // keeps the list and skips duplicates. If the list is now empty, 0 makes
                        // it a normal load, which clears the list on page 1.
                        getDataFromServer(if (datas.isNotEmpty()) SystemClock.elapsedRealtime() else 0)
                    }
                    ToastUtils.showToast(R.string.delete_success)
                } else {
                    ToastUtils.showToast(R.string.delete_failure)
                }
                // The loading popup is dismissed after both success and failure.
                PopLoading.dismiss(context!!)
            }

        }
    }

    private fun setAvatar(avatar: String) {
        PopLoading.show(context!!)
        post("avatar/create").addParam("avatars", avatar).start {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // On success, a hosting HomePageActivity is asked to reload its own data; any
                // other host is not updated.
                if (activity is HomePageActivity) {
                    (activity as HomePageActivity).getDataFromServer()
                }
            }
            PopLoading.dismiss(context!!)
        }

    }
}
