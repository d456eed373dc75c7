/*
 * Shows the signed-in user's profile on one screen and lets each field be edited in place, from
 * nickname and birthday to location and the photo grid. onCreate wires click handlers and starts
 * three "user/info" requests, and bindData fills the rows once the profile arrives. Each edit
 * opens a dialog or a child activity, posts the new value to the server, and updates its row only
 * on success. Successful edits set the shared userInfoChanged flag, which finish turns into the
 * activity result. Pressing back first sends the photo order when there are photos, then finishes.
 */
package com.solrorel.vshow.modules.user

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.AvatarList
import com.solrorel.vshow.model.EditUserInfoList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.party.SelectPointOnMapViewActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.DateFormatUtil
import com.solrorel.vshow.util.LngLonUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.widgets.BSelInfoDialog
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.BottomDialog
import com.solrorel.vshow.widgets.InputDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.dragsquareimage.DraggablePresenter
import com.solrorel.vshow.widgets.dragsquareimage.DraggablePresenterImpl
import com.solrorel.vshow.widgets.dragsquareimage.DraggableSquareView
import java.util.Calendar
import java.util.Date

class EditInformationActivity : AppBarActivity() {
    /**
     * Assigned only in bindData, after the profile request succeeds; the location sheet reads
     * gender and anchorLevel from it, so that sheet depends on bindData having run.
     */
    internal lateinit var mUser: User
    /**
     * Created in initView; getAvatars' callback, onActivityResult and onBackPressed all use it, so
     * initView must run before any of them.
     */
    private lateinit var draggablePresent: DraggablePresenter
    /**
     * Set true by successful edit callbacks and never reset; finish reports RESULT_OK when it is
     * true, otherwise RESULT_CANCELED.
     */
    internal var userInfoChanged = false
    /**
     * Parsed from the server's yyyyMMdd string in bindData, replaced by the picker selection, and
     * sent by saveBirthday; it also seeds the picker's initial date.
     */
    private var birthday: Date? = null
    /**
     * These three values are what the "location" user setting holds; bindData maps them back to
     * row text, and the sheet and map flow write them.
     */
    internal val localShow = "normal"
    internal val localHide = "hide"
    private val localMap = "fix"
    /**
     * Current signature, passed to EditSignActivity as the "sign" extra and replaced when that
     * activity returns.
     */
    private var sign = ""

    /**
     * Receives changes from the photo grid: an addition only marks the profile changed, a deletion
     * also asks the server to delete the photo, and an edit is ignored.
     */
    private val imageChangListener = object : DraggableSquareView.ImageChangesListener {
        override fun onImageAdded(photo: User.Photo?, index: Int) {
            userInfoChanged = true
        }

        override fun onImageEdited(photo: User.Photo?, index: Int) {

        }

        // A null photo is skipped entirely, so neither the delete request nor the changed flag
        // happens for it.
        override fun onImageDeleted(photo: User.Photo?, index: Int) {
            photo?.let {
                deletePhoto(it)
                userInfoChanged = true
            }
        }

    }


    /**
     * Option lists for the job, expectation and emotion dialogs; it stays null until getDatas
     * succeeds, and those dialogs then open without data.
     */
    internal var editUserInfoData: EditUserInfoList.InfoData? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_inforamation_new)
        setTitle(getString(R.string.edit_info))
        // initView must come first because it creates draggablePresent, which getAvatars' callback
        // uses; the three requests are independent and only getDataFromServer shows the loading
        // popup.
        initView()
        getAvatars()
        getDatas()
        getDataFromServer()

    }


    override fun finish() {
        setResult(if (userInfoChanged) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        super.finish()
    }

    @SuppressLint("SetTextI18n")
    override fun onBackPressed() {
        val photos = draggablePresent.photos

        if (photos != null) {
            if (photos.size() > 0) {
                setPhotoSort(photos)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded before the result check so the photo presenter can handle its own results
        // whatever the request code or outcome.
        draggablePresent.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            when(requestCode)
            {
                // Request code 9 is the one the sign row uses; the new signature is kept locally,
                // saved to the server and marks the profile changed.
                9 -> if(data.hasExtra("sign"))
                {
                    val sign = data.getStringExtra("sign")!!
                    this.sign = sign
                    setSign(sign)
                    userInfoChanged = true
                }

                // Request code 34 comes from the city row; the pair is saved only when both
                // province and city are non-empty.
                34 -> {
                    val province = data.getStringExtra("province")!!
                    val city = data.getStringExtra("city")!!
                    if (province.isNotEmpty() && city.isNotEmpty()) {
                        setProvince(province, city)
                    }
                    userInfoChanged = true
                }

                // Request code 41 comes from the map option of the location sheet; missing
                // coordinates default to 0.0 and a missing name to an empty string, so the row
                // then shows the unset text.
                41 -> {
                    val latitude = data.getDoubleExtra("latitude", 0.0)
                    val longitude = data.getDoubleExtra("longitude", 0.0)
                    val name = data.getStringExtra("name") ?: ""
                    val locationView = findViewById<TextView>(R.id.localValue)
                    setText(locationView, name)

                    // The picked coordinates go through LngLonUtil.bd09_To_gps84 before being
                    // posted to "user/locate".
                    val lonLat = LngLonUtil.bd09_To_gps84(latitude, longitude)
                    post(this, "user/locate").addParam("latitude", lonLat[0]).addParam("longitude", lonLat[1])
                        .start()
                    // Switches the location setting to the map value and stores the place name
                    // under a separate key; each successful request sets the changed flag.
                    post(this, "user-setting/create").addParam("key", "location").addParam("value", localMap)
                        .start { if (it.requestErrorCode == ErrorCode.NO_ERROR) this.userInfoChanged = true}

                    post(this, "user-setting/create").addParam("key", "location_name").addParam("value", name)
                        .start { if (it.requestErrorCode == ErrorCode.NO_ERROR) this.userInfoChanged = true }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        onClick(findViewById<ConstraintLayout>(R.id.nickname_layout)) {
            setNickname()
        }
        onClick(findViewById<ConstraintLayout>(R.id.ageLayout)) {
            selBirthDay()
        }

        onClick(findViewById<ConstraintLayout>(R.id.heightLayout)) {
            setHeight()
        }

        onClick(findViewById<ConstraintLayout>(R.id.weightLayout)) {
            setWeight()
        }

        onClick(findViewById<ConstraintLayout>(R.id.jobLayout)) {
            // The dialog is filled only when option data has arrived, and the chosen string is
            // saved by setJob.
            var dialog: BSelInfoDialog = BSelInfoDialog(this)
            dialog.setTitle(getString(R.string.profession))
            editUserInfoData?.let {
                dialog.setData(it.job)
            }

            dialog.setSelCount(-1)
            dialog.show { setJob(it) }
        }

        onClick(findViewById<ConstraintLayout>(R.id.cityLayout)) {
            // The request code 34 must match the branch in onActivityResult that reads province
            // and city.
            startActivityForResult(Intent(this, EditInformationProvinceActivity::class.java), 34)
        }

        onClick(findViewById<ConstraintLayout>(R.id.signLayout))
        {
            // Passes the current signature so the editor starts from it; request code 9 matches
            // the sign branch of onActivityResult.
            startActivityForResult(Intent(this, EditSignActivity::class.java)
                .putExtra("sign", sign), 9)
        }

        onClick(findViewById<ConstraintLayout>(R.id.expectLayout)) {
            var dialog: BSelInfoDialog = BSelInfoDialog(this)
            dialog.setTitle(getString(R.string.expect_it))
            editUserInfoData?.let {
                dialog.setData(it.expectation)
            }

            // The expectation and emotion dialogs follow the same pattern as the job dialog, each
            // with its own selection count and save method.
            dialog.setSelCount(5)
            dialog.show { setExpect(it) }
        }


        onClick(findViewById<ConstraintLayout>(R.id.emotionLayout)) {
            var dialog: BSelInfoDialog = BSelInfoDialog( this)
            dialog.setTitle(getString(R.string.emotional_attitude))
            editUserInfoData?.let {
                dialog.setData(it.emotional_attitude)
            }

            dialog.setSelCount(0)
            dialog.show { setEmotion(it) }
        }

        // The sheet's items depend on the loaded profile: show and hide need gender 2, the map
        // option needs anchorLevel 2, and with neither the sheet has no items.
        onClick(findViewById<ConstraintLayout>(R.id.localLayout)) {
            val sheetBuilder = BSheetDialog.Builder(this)
            if (mUser.gender == 2)
            {
                sheetBuilder.addItem(0, R.string.local_show)
                sheetBuilder.addItem(1, R.string.local_hide)
            }

            if (mUser.anchorLevel == 2)
            {
                sheetBuilder.addItem(2, R.string.local_edit_map)
            }

            // The indexes given to addItem are the ones matched here, so 0, 1 and 2 keep their
            // meaning whichever items were added.
            sheetBuilder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener
            {
                override fun onItemClick(index: Int) {
                    when(index)
                    {
                        // The row text changes only after the server accepts the new setting, so a
                        // failed request leaves the old text in place.
                        0 -> post(this@EditInformationActivity, "user-setting/create").addParam("key", "location").addParam("value", localShow)
                            .start {
                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                    userInfoChanged = true
                                    val locationView = findViewById<TextView>(R.id.localValue)
                                    setText(locationView, getString(R.string.local_show))
                                }
                            }

                        1 -> post(this@EditInformationActivity, "user-setting/create").addParam("key", "location").addParam("value", localHide)
                            .start {
                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                    userInfoChanged = true
                                    val locationView = findViewById<TextView>(R.id.localValue)
                                    setText(locationView, getString(R.string.local_hide))
                                }
                            }

                        // Opens the map picker with a fixed keyword; request code 41 routes its
                        // result to the map branch of onActivityResult.
                        2 -> startActivityForResult(Intent(this@EditInformationActivity, SelectPointOnMapViewActivity::class.java)
                            .putExtra("keyword", "居所"), 41)
                    }
                }
            })

            sheetBuilder.build().show()

        }


        // The presenter and the listener are bound to the same photoList view, so grid changes
        // reach both the presenter and imageChangListener.
        draggablePresent = DraggablePresenterImpl(this, findViewById(R.id.photoList))
        findViewById<DraggableSquareView>(R.id.photoList).setImageChangesListener(imageChangListener)


    }

    private fun deletePhoto(photo: User.Photo) {
        val photoId = photo.id
        // A photo whose id is empty gets no delete request.
        if (photoId.isEmpty()) return

        post(this, "photo/delete").addParam("id", photoId).addParam("photo_type", 2).start()
    }

    private fun getAvatars() {
        // Loads the editable avatar list; only a successful, non-null, non-empty list reaches the
        // presenter, so an empty or failed reply leaves the grid unchanged.
        post(this, "user/info").addParam("infos", Apis.getApiUserInfo("avatar_list"))
            .addParam("uid", PreferencesManager.uid).addParam("is_edit", 1)
            .start(AvatarList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR && it.avatarList!=null && it.avatarList!!.isNotEmpty()) {

                    draggablePresent.setImages(it.avatarList)
                }
            }
    }


    private fun getDatas() {
        // Fetches the option lists used by the selection dialogs; on failure editUserInfoData
        // keeps its previous value.
        post(this, "user/info").addParam("infos", Apis.getApiUserInfo("info_list"))
            .start(EditUserInfoList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    editUserInfoData = it.infoList
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun getDataFromServer() {
        // Shown here and dismissed in the callback whether or not the request succeeded;
        // saveBirthday also calls this method to refresh the screen.
        PopLoading.show(this)

        post(this, "user/info").let {
            it.addParam(
                "infos",
                Apis.getApiUserInfo("sign", "nickname", "gender", "age", "birthday", "detail_data", "user_setting", "anchor_level")
            )

        }.start(User::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                bindData(it)
            }

            PopLoading.dismiss(this)
        }
    }

    @SuppressLint("SetTextI18n", "ResourceAsColor")
    private fun bindData(user: User) {

        // Stores the profile and signature for later use, then fills every row; rows with an empty
        // value show the unset text through setText.
        mUser = user
        sign = user.sign

        //签名
        val signView = findViewById<TextView>(R.id.signValue)
        signView.text = user.sign


        //昵称
        val nick = findViewById<TextView>(R.id.nickname)
        nick.text = user.nickname

        //性别
        val genderView = findViewById<TextView>(R.id.genderText)
        genderView.text = (getString(if (user.gender == 2) R.string.sex_female else R.string.sex_male))

        val localLayout = findViewById<ConstraintLayout>(R.id.localLayout)
        // The location row is visible only for gender 2 outside the abroad channel.
        localLayout.visibility = if (ChannelLibrary.isAbroad || user.gender != 2) View.GONE else View.VISIBLE

        // The server date is parsed as yyyyMMdd and shown reformatted with the constellation in
        // parentheses, for example a formatted date followed by "(" plus the constellation and
        // ")".
        birthday = DateFormatUtil.string2Date(user.birthday, "yyyyMMdd")
        setAge(DateFormatUtil.formatyyyyMMdd(birthday) + "(" + user.detailData.constellation + ")")

        val weightView = findViewById<TextView>(R.id.weightValue)
        // Units are appended only to non-empty values, so "60" shows as "60kg" while an empty
        // weight shows the unset text; height works the same with "cm".
        setText(weightView, if (user.detailData.weight.isNotEmpty()) user.detailData.weight + "kg" else "")

        val heightView = findViewById<TextView>(R.id.heightValue)
        setText(heightView, if (user.detailData.height.isNotEmpty()) user.detailData.height + "cm" else "")




        val jobView = findViewById<TextView>(R.id.jobValue)
        setText(jobView, user.detailData.job)

        val cityView = findViewById<TextView>(R.id.cityValue)
        setText(cityView, user.detailData.city)

        val expectView = findViewById<TextView>(R.id.expectValue)
        setText(expectView, user.detailData.mate_require)

        val emotionView = findViewById<TextView>(R.id.emotionValue)
        setText(emotionView, user.detailData.love)


        val location = user.userSetting.location
        // Maps the stored setting to row text: localShow and localHide use their strings, localMap
        // uses the stored location name or empty, and any other value gives empty, which setText
        // shows as unset.
        val localText = if (location == localShow) getString(R.string.local_show) else if (location == localHide) getString(R.string.local_hide) else if (location == localMap) user.userSetting.locationName ?: "" else ""
        val locationView = findViewById<TextView>(R.id.localValue)
        setText(locationView, localText)
    }

    /**
     * Shows text in one fixed color and returns true, or for null or empty text shows the unset
     * string in another color and returns false.
     */
    internal fun setText(view: TextView, text: String?): Boolean {
        if (text.isNullOrEmpty()) {
            view.setTextColor(0xFF666666.toInt())
            view.setText(R.string.un_set)
            return false
        } else
        {
            view.setTextColor(0xFFFFFFFF.toInt())
            view.text = text
            return true
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setPhotoSort(photos: SparseArray<User.Photo>) {
        // Builds a comma-separated list of photo ids in index order, skipping null entries; ids
        // "a" and "b" give "a,b," before trimming.
        val size = photos.size()
        var photoList = ""
        (0 until size)
            .mapNotNull { photos[it] }
            .forEach { photoList += "${it.id}," }

        // With nothing to send, the activity finishes without a request.
        if (photoList.isEmpty()) {
            finish()
            return
        }

        // Drops the trailing comma, so "a,b," becomes "a,b"; the activity then finishes after the
        // request whether it succeeded or not.
        photoList = photoList.substring(0, photoList.length - 1)
        PopLoading.show(this)
        post(this, "photo/set-sort")
            .addParam("photo_list", photoList)
            .start {
                PopLoading.dismiss(this)
                finish()
            }
    }

    @SuppressLint("SetTextI18n")
    private fun setNickname() {
        // Input is limited to 16 characters and the dialog starts from the nickname currently
        // shown.
        InputDialog.Builder(this).setTitle(R.string.change_nickname)
            .setMaxLength(16)
            .setText((findViewById(R.id.nickname) as TextView).text)
            .setOnSelectedListener(object : InputDialog.OnSelectedListener {
                override fun onSelected(selectId: Int, inputText: String) {
                    // Acts only for selectId 1 with non-blank input that differs from the current
                    // nickname after trimming.
                    if (selectId == 1 && !inputText.isNullOrEmpty()) {
                        val nicknameView = findViewById<TextView>(R.id.nickname)
                        val oldNickname = nicknameView.text.toString()
                        val newNickname = inputText.trim()
                        // The row is updated before the request and restored to the old nickname
                        // if the server rejects it, while the server receives the untruncated
                        // trimmed name.
                        if (newNickname.isNotEmpty() && oldNickname != newNickname) {
                            (findViewById(R.id.nickname) as TextView).text =
                                OtherUtil.bSubstring(newNickname, 16)

                            post(this@EditInformationActivity, "user/set")
                                .addParam("key", "nickname")
                                .addParam("value", newNickname)
                                .start {
                                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                        userInfoChanged = true
                                    } else {
                                        (findViewById(R.id.nickname) as TextView).text =
                                            OtherUtil.bSubstring(oldNickname, 16)
                                    }
                                }
                        }
                    }
                }
            })
            .build().show()
    }

    private fun saveBirthday() {
        post(this, "user/set").addParam("key", "birthday")
            .addParam("value", DateFormatUtil.formatyyyyMMdd(birthday).replace("-", "")).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    getDataFromServer()
                    userInfoChanged = true
                }
            }
    }

    @SuppressLint("SetTextI18n")
    internal fun setJob(job: String) {
        // Job, expectation and emotion share one pattern: show loading, post under their key,
        // update the row only on success, and dismiss loading in every case.
        PopLoading.show(this)

        post(this, "user/set").addParam("key", "job")
            .addParam("value", job).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    setText(findViewById(R.id.jobValue), job)
                    userInfoChanged = true
                }

                PopLoading.dismiss(this)
            }
    }

    @SuppressLint("SetTextI18n")
    internal fun setExpect(expect: String) {
        PopLoading.show(this)

        post(this, "user/set").addParam("key", "mate_require")
            .addParam("value", expect).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    setText(findViewById(R.id.expectValue), expect)
                    userInfoChanged = true
                }

                PopLoading.dismiss(this)
            }
    }

    @SuppressLint("SetTextI18n")
    internal fun setEmotion(emotion: String) {
        PopLoading.show(this)

        post(this, "user/set").addParam("key", "love")
            .addParam("value", emotion).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    setText(findViewById(R.id.emotionValue), emotion)
                    userInfoChanged = true
                }

                PopLoading.dismiss(this)
            }

    }

    @SuppressLint("SetTextI18n")
    private fun setProvince(province: String, city: String) {
        PopLoading.show(this)

        // Province and city are two separate requests; only the city request's callback updates
        // the row and dismisses loading, and the province result is not checked.
        post(this, "user/set").addParam("key", "province")
            .addParam("value", province).start()

        post(this, "user/set").addParam("key", "city")
            .addParam("value", city).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    setText(findViewById(R.id.cityValue), city)
                }
                PopLoading.dismiss(this)
            }
    }

    @SuppressLint("SetTextI18n")
    private fun setSign(sign: String)
    {
        // The changed flag is not set here; the sign branch of onActivityResult sets it before the
        // result is known.
        PopLoading.show(this)
        post(this, "user/set").addParam("key", "sign")
            .addParam("value", sign).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    findViewById<TextView>(R.id.signValue).text = sign
                }
                PopLoading.dismiss(this)
            }
    }

    @SuppressLint("SetTextI18n")
    private fun setWeight() {
        // The row text, for example "60kg", is looked up among the array entries to preselect the
        // dialog.
        val data = resources.getStringArray(R.array.edit_information_item_weight)
        val mOptionsItems = data.toList()

        val curWeight =
            (findViewById(R.id.weightValue) as TextView).text.toString()
        // Only a match after the first entry gives a position; anything else, including no match,
        // passes -1.
        val curWeightPos = if (mOptionsItems.indexOf(curWeight) > 0) mOptionsItems.indexOf(curWeight) else -1
        val dialog =
            BottomDialog(
                this,
                R.style.BottomDialog,
                mOptionsItems,
                curWeight,
                curWeightPos,
                ""
            )

        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(s: String) {
                // The unit is cut off before sending, so "60kg" is sent as "60", while the row
                // shows the full string on success.
                post(this@EditInformationActivity, "user/set").addParam("key", "weight")
                    .addParam("value", s.split("kg").get(0)).start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            setText(findViewById(R.id.weightValue), s)
                            userInfoChanged = true
                        }

                        PopLoading.dismiss(this@EditInformationActivity)
                    }

                // The dialog closes right away without waiting for the request to finish.
                dialog.dismiss()
            }
        })
        dialog.show()

    }


    @SuppressLint("SetTextI18n")
    private fun setHeight() {


        val data = resources.getStringArray(R.array.edit_information_item_height)
        val mOptionsItems = data.toList()

        val curHeight =
            (findViewById(R.id.heightValue) as TextView).text.toString()
        // Height uses the same lookup rule as weight: a match at index 0 or no match passes -1.
        val curHeightPos = if (mOptionsItems.indexOf(curHeight) > 0) mOptionsItems.indexOf(curHeight) else -1
        val dialog =
            BottomDialog(
                this,
                R.style.BottomDialog,
                mOptionsItems,
                curHeight,
                curHeightPos,
                ""
            )

        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(s: String) {
                // The "cm" suffix is removed before sending, so "175cm" is sent as "175".
                post(this@EditInformationActivity, "user/set").addParam("key", "height")
                    .addParam("value", s.split("cm").get(0)).start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            setText(findViewById(R.id.heightValue), s)
                            userInfoChanged = true
                        }

                        PopLoading.dismiss(this@EditInformationActivity)
                    }

                dialog.dismiss()
            }
        })
        dialog.show()

    }

    private fun selBirthDay() {
        var startDate: Calendar = Calendar.getInstance()
        var endDate: Calendar = Calendar.getInstance()
        var selDate: Calendar = Calendar.getInstance()
        val endYear = endDate.get(Calendar.YEAR)
        // In year Y the picker ranges from January 1 of Y-60 to December 31 of Y.
        startDate.set(endYear - 60, Calendar.JANUARY, 1)
        endDate.set(endYear, Calendar.DECEMBER, 31)

        // With no known birthday the picker starts at February 20 of Y-18; otherwise it starts at
        // the stored date.
        if (birthday == null) {
            selDate.set(endYear - 18, Calendar.FEBRUARY, 20)
        } else {
            selDate.time = birthday!!
        }

        // A picked date replaces birthday and is saved at once; the type array enables only year,
        // month and day, so the time columns and labels stay unused.
        TimePickerBuilder(this, object : OnTimeSelectListener {
            override fun onTimeSelect(date: Date, v: View) {
                birthday = date
                saveBirthday()
            }
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setCancelText(getString(R.string.cancel)).setCancelColor(resources.getColor(R.color.mediumTextColor))
            .setSubmitText(getString(R.string.ok)).setSubmitColor(resources.getColor(R.color.mediumTextColor))
            .setTitleText(getString(R.string.birthday)).setTitleColor(0xFFFFFFFF.toInt())
            .setTitleSize(16).setContentTextSize(16)
            .isAlphaGradient(true).setLineSpacingMultiplier(3f).setTextXOffset(
                5,
                0,
                -5,
                0,
                0,
                0
            )
            .setTextColorCenter(resources.getColor(R.color.purple_text_color)).setTextColorOut(4291611852L.toInt())
            .setBgColor(4280427042L.toInt()).setTitleBgColor(4280427042L.toInt())
            .setItemVisibleCount(5)
            .setDividerColor(0)
            .setOutSideCancelable(true)
            .isCyclic(true)
            .setDate(selDate).setRangDate(startDate, endDate)
            .setLabel(getString(R.string.year), getString(R.string.month), getString(R.string.day), getString(R.string.hour), getString(R.string.minute), getString(R.string.second))
            .isCenterLabel(false).isDialog(false).build().show()

    }

    @SuppressLint("ResourceAsColor", "SetTextI18n")
    private fun setAge(age: String) {
        // An empty string shows the unset text in the disabled color; bindData always passes a
        // string containing parentheses, so from there this branch is not reached.
        if (age.isEmpty()) {
            val ageView = findViewById<TextView>(R.id.ageValue)
            ageView.setTextColor(ContextCompat.getColor(this, R.color.disabledTextColor))
            ageView.text = getString(R.string.un_set)
        } else {
            findViewById<TextView>(R.id.ageValue).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.ageValue).text = age
        }
    }
}
