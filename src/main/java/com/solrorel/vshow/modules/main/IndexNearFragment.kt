/*
 * Shows a paged list of nearby users, fetched with the device's coordinates, inside a lazily
 * loaded fragment. Pull-to-refresh, load-more and the fast-scroll-to-top completion all end in
 * getDataFromServer. That method posts page, page_size, latitude and longitude, then merges the
 * reply into userList, which NearAdapter binds row by row. Location permission is asked for before
 * fetching; on denial the list shows a location hint and is marked as having no more data. The
 * page, lat and lon fields are shared by all these callbacks, so each request uses the values the
 * latest callback left behind.
 */
package com.solrorel.vshow.modules.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.NearUserList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatUpManager
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.location.LocationManager
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.fragment_near.view.*

class IndexNearFragment:BaseFragment(){

    // Read through the application instance, so the title can be built without an attached
    // context.
    override val title: String get() {
        return VShowApplication.instance.getString(R.string.near_title)
    }
    override val layoutId: Int get() {
        return R.layout.fragment_near
    }
    // Backing list for NearAdapter. It is cleared only when a page-1 response succeeds, so a
    // failed refresh keeps the old rows on screen.
    private val userList:ArrayList<NearUserList.UserInfo> = arrayListOf()

    private val pageSize = 20
    // Server page index, starting at 1. Load-more raises it before the request, and a failed
    // response lowers it again.
    private var page = 1
    private lateinit var nearAdapter: NearAdapter
    // Holds 0.0 together with lon whenever the location lookup fails, and those zeros are still
    // sent to the server.
    private var lat = 0.0
    private var lon = 0.0

    override fun initView(){
        view!!.nearList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view!!.nearList.isFocusableInTouchMode = false
        (view!!.nearList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // A refresh resets to page 1 and asks MainActivity to refresh its square. With permission
        // already granted, it locates first and then fetches, whether or not the lookup succeeds.
        view!!.nearList.setOnLoadStatusChangedListener {
            if(it == LoadStatus.STATUS_REFRESHING){
                page = 1
                (activity as? MainActivity)?.refreshSquare()
                if(PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)){
                    LocationManager.getLocation{ success, latitude, longitude, details, countryCode, countryName, postalCode ->
                        if (success) {
                            lat = latitude
                            lon = longitude
                            getDataFromServer()
                        } else {
                            lat = 0.0
                            lon = 0.0
                            getDataFromServer()
                        }
                    }
                }else{
                    // Without permission, it asks for it. A grant takes the same locate-then-fetch
                    // path; a denial shows the location hint and marks NO_MORE_DATA, which stops
                    // further loading.
                    PermissionUtil.requestPermissions(R.string.near_people_permission_denied_hint, ActivityPermissionRequest.LOCATION){
                        (activity as? MainActivity)?.refreshLocalHint()
                        when(it){
                            true -> {
                                LocationManager.getLocation{ success, latitude, longitude, details, countryCode, countryName, postalCode ->
                                    if (success) {
                                        lat = latitude
                                        lon = longitude
                                        getDataFromServer()
                                    } else {
                                        lat = 0.0
                                        lon = 0.0
                                        getDataFromServer()
                                    }
                                }
                            }
                            false -> {
                                view!!.nearList.setEmptyText(getString(R.string.location_hint))
                                view!!.nearList.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA, true)
                            }
                        }
                    }
                }
            }else if(it == LoadStatus.STATUS_LOADING_MORE){
                // Raised before the request. If the request fails, getDataFromServer lowers it
                // again, so the next load-more asks for the same page.
                page ++
                getDataFromServer()
            }
        }

        // This acts as a full refresh: back to page 1, the refreshing state is shown, then page 1
        // is fetched. onLazyLoad relies on it to start the first fetch.
        view!!.nearList.setFastScrollToTopCompleteListener {
            page = 1
            view!!.nearList.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            getDataFromServer()
        }
        nearAdapter = NearAdapter()
        view!!.nearList.adapter = nearAdapter
    }

    // Does not fetch by itself. After the grant it shows PopLoading while locating, stores the
    // coordinates (0.0 on failure), then calls fastScrollToTop, whose completion listener loads
    // page 1. It uses view?. because the view may be gone when the location callback arrives.
    override fun onLazyLoad(){
        PermissionUtil.requestPermissions(R.string.near_people_permission_denied_hint, ActivityPermissionRequest.LOCATION){
            when(it){
                true -> {
                    (activity as? MainActivity)?.refreshLocalHint()
                    // context!! throws if the fragment is detached when the grant arrives.
                    PopLoading.show(context!!)
                    LocationManager.getLocation { success, latitude, longitude, details, countryCode, countryName, postalCode ->
                        context?.let { PopLoading.dismiss(it) }
                        if (success) {
                            lat = latitude
                            lon = longitude
                            view?.nearList?.fastScrollToTop()
                        } else {
                            lat = 0.0
                            lon = 0.0
                            view?.nearList?.fastScrollToTop()
                        }
                    }
                }
                false -> {
                    view!!.nearList.setEmptyText(getString(R.string.location_hint))
                    view!!.nearList.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA, true)
                }
            }
        }
    }

    // Pull-to-refresh is allowed only when range is exactly 0f. Any exception, such as view being
    // null before creation, is swallowed.
    fun onRangeChanged(range:Float){
        try {
            view!!.nearList.setEnablePullToRefresh(range == 0f)
        }catch (t:Throwable){

        }
    }

    private fun getDataFromServer() {
        // On a first-page load, the empty text is cleared so an earlier location hint is not shown
        // during the request.
        if(page == 1){
            view!!.nearList.setEmptyText("")
        }
        post(this, "user/near")
            .addParam("longitude", lon) // 经度
            .addParam("latitude", lat) // 纬度
            .addParam("page", page) // 页码从1开始
            .addParam("page_size", pageSize) // 每页记录数
            .start(NearUserList::class.java){
                // NORMAL tells RecyclerView2 that more pages may follow; the branches below
                // override it.
                var status = LoadStatus.STATUS_NORMAL
                if(it.requestErrorCode == ErrorCode.NO_ERROR){
                    if(page == 1){
                        userList.clear()
                    }
                    // A null or empty page ends paging. On page 1 this also leaves the list empty
                    // with a blank empty text.
                    if(it.data == null || it.data!!.isEmpty()) {
                        if (page == 1) {
                            view!!.nearList.setEmptyText("")
                        }
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    }else{
                        // Rows already in userList (by equals) are skipped. For example, if page 2
                        // returns 20 users and 3 are already shown, 17 are appended.
                        var tempList = arrayListOf<NearUserList.UserInfo>()
                        it.data?.map {
                            if(!userList.contains(it)){
                                tempList.add(it)
                            }
                        }
                        userList.addAll(tempList)
                    }
                    nearAdapter.notifyDataSetChanged()
                }else{
                    // Rolls back the increment from load-more so a retry asks for the same page.
                    // Page 1 is never lowered.
                    if(page > 1){
                        page --
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                view!!.nearList.setLoadStatus(status)
            }
    }

    // Reads userList directly, so every change to it must be followed by notifyDataSetChanged, as
    // getDataFromServer does.
    inner class NearAdapter: RecyclerView.Adapter<CommentUserViewHolder>() {
        private val inflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentUserViewHolder {
            val view = inflater.inflate(R.layout.item_near, parent, false)
            return CommentUserViewHolder(view)
        }

        override fun getItemCount() = userList.size

        override fun onBindViewHolder(holder: CommentUserViewHolder, position: Int) {
            val data = userList[position]
            // The press effect is added on every bind and removed in onViewRecycled.
            PressEffectUtil.addPressEffect(holder.itemNearAvatar, holder.itemNearFav, holder.itemNearPhotoOne, holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
            ImageLoader.displayImage(context!!, data.avatar, holder.itemNearAvatar, 168, 168)
            holder.itemNearNickname.text = data.nickname
            holder.itemNearOldNickname.visibility = View.GONE
            holder.itemNearOnline.visibility = if(data.is_online == 1) View.VISIBLE else View.GONE
            holder.itemNearOnlineView.visibility = if(data.is_online == 1) View.VISIBLE else View.GONE
            // The age, followed by "·" and the constellation when it is non-empty; an empty
            // constellation leaves just the age.
            holder.itemNearAge.text = "${data.age}${if(data.detailData.constellation.isNotEmpty()) "·" + data.detailData.constellation else ""}"

            // Width limits are reset because a recycled holder may keep the fixed width set for an
            // earlier row.
            holder.itemNearJob.minWidth = 0
            holder.itemNearJob.maxWidth = Int.MAX_VALUE
            if(data.detailData.job.isNotEmpty()){
                holder.itemNearJob.text = data.detailData.job
                // once laid out, shrink the job label so it fits beside the age and online labels
                holder.itemNearJob.postDelayed({
                    // Within the 400 ms the holder may have been rebound or removed. The identity
                    // check skips sizing for a row that is no longer shown.
                    if (holder.adapterPosition == RecyclerView.NO_POSITION || userList.getOrNull(holder.adapterPosition) !== data) return@postDelayed
                    val md = holder.itemNearJob.paint.measureText(data.detailData.job) + ScreenUtil.dp2px(16)
                    val mh = holder.itemNearAge.paint.measureText((holder.itemNearAge.text as String).toString()) + ScreenUtil.dp2px(16)
                    val mi = holder.itemNearOnlineView.paint.measureText(activity!!.getString(R.string.online)) + ScreenUtil.dp2px(16)
                    // Free space is the layout width minus the age label, minus the online label
                    // when online, minus 40dp. For example, 600 px − 120 − 100 − 120 = 260 px, so
                    // a job label needing 300 px is narrowed to 260 px.
                    val me = holder.itemNearBaseInfoLayout.width - mh - (if(data.is_online == 1) mi else 0F) - ScreenUtil.dp2px(40)
                    if(me < md){
                        holder.itemNearJob.width = me.toInt()
                    }
                    // The job label is shown only once sizing has been done.
                    holder.itemNearJob.visibility = View.VISIBLE
                }, 400L)
            }else{
                holder.itemNearJob.visibility = View.GONE
            }
            // The distance label is hidden when the server sends no distance text.
            holder.itemNearDistance.visibility = if(data.distance_text.isNotEmpty()) View.VISIBLE else View.GONE
            holder.itemNearDistance.text = data.distance_text
            // For CN users with a city it shows "province·city", dropping the province when it is
            // empty or equal to the city. Otherwise it shows the country's display name.
            holder.itemNearArea.text = if(data.country == "CN" && data.detailData.city.isNotEmpty()){
                "${if(data.detailData.province.isNotEmpty() && data.detailData.province != data.detailData.city) data.detailData.province + "·" else ""}${data.detailData.city}"
            }else{
                LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(data.country))
            }
            // isFirstChat 0 shows the greeting icon; any other value shows the private-chat icon.
            holder.itemNearFav.setImageResource(if(data.isFirstChat == 0) R.drawable.ic_dashan_shouye else R.drawable.ic_siliao_shouye)
            // Listeners are set again on each bind so that they capture this row's data.
            onClick(holder.itemView){
                HomePageActivity.to(context!!, data.uid)
            }
            onClick(holder.itemNearAvatar){
                HomePageActivity.to(context!!, data.uid)
            }
            onClick(holder.itemNearFav){
                // Until isFirstChat is 1, a tap starts a chat-up. On a true result, the icon and
                // the flag are updated so later taps open ChatActivity directly.
                if(data.isFirstChat!= 1) {
                    ChatUpManager.getInstance().chatUp(
                        context!! as RootActivity,
                        data.uid,
                        data.avatar,
                        data.nickname
                    ) {
                        // Comparing with true also covers a null result.
                        if (true == it) {
                            holder.itemNearFav.setImageResource(R.drawable.ic_siliao_shouye)
                            data.isFirstChat = 1
                        }
                    }
                }else{
                    ChatActivity.to(context!!, data.uid, data.avatar, data.nickname)
                }
            }
            onClick(holder.itemNearPhotoOne){
                HomePageActivity.to(context!!, data.uid, 0)
            }
            onClick(holder.itemNearPhotoTwo){
                HomePageActivity.to(context!!, data.uid, 0)
            }
            onClick(holder.itemNearPhotoThird){
                HomePageActivity.to(context!!, data.uid, 0)
            }
            // The photo row is always hidden, so the three photo click handlers above cannot be
            // reached from the screen.
            holder.itemNearPhotoLayout.visibility = View.GONE
        }

        /**
         * Removes the press effects added in onBindViewHolder so they don't pile up on reused
         * views.
         */
        override fun onViewRecycled(holder: CommentUserViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.itemNearAvatar, holder.itemNearFav, holder.itemNearPhotoOne, holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
        }
    }
}
