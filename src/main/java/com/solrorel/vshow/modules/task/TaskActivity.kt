/*
 * Shows the user's task panel: a vertical list of task cards, each with a grid of child tasks
 * whose rewards can be claimed, and the integral balance at the top. A "user/info" request fills
 * the shared tasks list and the balance fields. Claiming a child posts "task-log/create", marks
 * that child as state "3" and starts a count-up animation. A Handler-driven runnable steps the
 * shown number from the old balance to the new one and then reloads from the server, so every
 * successful claim ends in a refresh. The grid attributes computed in onCreate are read by both
 * adapters and must exist before the first bind.
 */
package com.solrorel.vshow.modules.task

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.TaskList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.IntegralActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.SoundsUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import kotlinx.android.synthetic.main.activity_task.*

class TaskActivity : AppBarActivity() {

    private lateinit var taskAdapter: TaskAdapter
    // Replaced as a whole on each successful load; the child adapter reads it by card position for
    // btn_color, so it must stay in step with what is bound.
    private var tasks = ArrayList<TaskList.TaskData>()
    // Base value the count-up starts from; each frame shows integral + count * stepLength.
    private var integral = 0
    // Target balance the count-up ends on; it is set from the server and raised by each claimed
    // prize.
    private var showIntegral = 0
    private var count = 0
    private var stepLength = 0
    private val handler = Handler()
    private val stepCount = 16
    // Guards the counter so that only one instance of the runnable is ever queued on the handler.
    private var isAnimationEnd = true
    // Read at click time, so it is false until the first successful load.
    private var isChairman = false
    private lateinit var taskItemAttributes: OtherUtil.GridViewItemAttributes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task)
        setTitle(R.string.task)
        // Writes the preference only when the flag is set, which avoids a needless edit on every
        // visit.
        if (PreferencesManager.isShowRedPoint) PreferencesManager.editConfig().setShowRedPoint(false).apply()

        initView()

        // Supplies spanCount for each card's nested grid and itemWidth for child cells. It is
        // assigned before any bind can happen, because tasks stays empty until the server
        // callback.
        taskItemAttributes = OtherUtil.calcGridViewItemAttributes(
            ScreenUtil.screenWidth - ScreenUtil.dp2px(60),
            ScreenUtil.dp2px(70),
            ScreenUtil.dp2px(4),
            4
        )

        getDataFromServer()
    }

    private fun initView() {
        setExtraButtonLayout(
            LayoutInflater.from(this).inflate(R.layout.task_activity_extra_button_layout, null, false)
        )
        taskList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Adds 12dp below every card, the last one included.
        taskList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.bottom = ScreenUtil.dp2px(12)
            }
        })
        taskAdapter = TaskAdapter()
        taskList.adapter = taskAdapter
        integralCount.setTypeface(FontsUtil.centuryGothicBold)
        // All three header views open the same screen, passing the current chairman flag.
        integralIcon.onClick {
            startActivity(Intent(this, IntegralActivity::class.java).putExtra("is_chairman", isChairman))
        }
        integralAnimation.onClick {
            startActivity(Intent(this, IntegralActivity::class.java).putExtra("is_chairman", isChairman))
        }
        integralCount.onClick {
            startActivity(Intent(this, IntegralActivity::class.java).putExtra("is_chairman", isChairman))
        }
    }

    private inner class TaskAdapter : RecyclerView.Adapter<TaskViewHolder>() {

        private val inflater = LayoutInflater.from(this@TaskActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
            return TaskViewHolder(inflater.inflate(R.layout.item_task, parent, false))
        }

        override fun getItemCount(): Int {
            return tasks.size
        }

        override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
            val task = tasks[position]
            holder.itemTaskTitle.text = task.title
            holder.itemTaskReceived.text = task.intro
            holder.itemTaskReceivedUp.text = task.money_text1
            holder.itemTaskReceivedUpUnit.text = task.money_text2

            holder.itemTaskProgress.progress = task.percent
            holder.itemTaskProgressText.text = task.percent_text

            // Each bind installs a fresh grid manager and child adapter, so a recycled card never
            // keeps the previous task's children.
            holder.itemTaskList.layoutManager = GridLayoutManager(this@TaskActivity, taskItemAttributes.spanCount)
            holder.itemTaskList.adapter = TaskChildAdapter(task.list, position)

            ImageLoader.displayImage(this@TaskActivity, task.icon, holder.itemTaskIcon)

            // Expects "colorA,colorB". A missing second entry or an unparsable colour throws, and
            // the card then gets the default gradient drawable.
            try {
                val colorArray = task.color.split(",")
                holder.itemTaskLayout.background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, intArrayOf(
                        Color.parseColor(colorArray[0]), Color.parseColor(colorArray[1])
                    )
                )
            } catch (e: Exception) {
                // The fallback is set on itemView, not on itemTaskLayout.
                holder.itemView.setBackgroundResource(R.drawable.bg_solid_17d2aa_to_57c8f7_radius_8)
            }

            // A TextView must be selected for marquee scrolling to run when its layout uses that
            // ellipsize mode.
            holder.itemTaskReceived.isSelected = true
        }
    }

    private inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTaskLayout: ConstraintLayout = itemView.findViewById(R.id.itemTaskLayout)
        val itemTaskTitle: TextView = itemView.findViewById(R.id.itemTaskTitle)
        val itemTaskReceived: TextView = itemView.findViewById(R.id.itemTaskReceived)
        val itemTaskReceivedUp: TextView = itemView.findViewById(R.id.itemTaskReceivedUp)
        val itemTaskReceivedUpUnit: TextView = itemView.findViewById(R.id.itemTaskReceivedUpUnit)
        val itemTaskIcon: ImageView = itemView.findViewById(R.id.itemTaskIcon)
        val itemTaskProgress: ProgressBar = itemView.findViewById(R.id.itemTaskProgress)
        val itemTaskProgressText: TextView = itemView.findViewById(R.id.itemTaskProgressText)
        val itemTaskList: RecyclerView = itemView.findViewById(R.id.itemTaskList)

        init {
            itemTaskReceived.setTypeface(FontsUtil.centuryGothicBold)
            itemTaskReceivedUp.setTypeface(FontsUtil.centuryGothicBold)
            itemTaskProgressText.setTypeface(FontsUtil.centuryGothicRegular)
        }
    }

    inner class TaskChildAdapter(
        private val list: List<TaskList.TaskData.ChildTask>,
        private val taskPos: Int
    ) : RecyclerView.Adapter<TaskChildViewHolder>() {
        private val inflater = LayoutInflater.from(this@TaskActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskChildViewHolder {
            return TaskChildViewHolder(inflater.inflate(R.layout.item_task_child, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: TaskChildViewHolder, position: Int) {
            val child = list[position]
            holder.itemTaskChildTitle.text = child.title
            holder.itemTaskChildPrize.text = child.money_text
            holder.itemTaskChildStatus.text = child.button_text
            // In this code "2" is the only enabled, claimable state, and "3" is what a successful
            // claim sets. Every other value is shown dimmed and disabled.
            when (child.state) {
                "2" -> {
                    holder.itemTaskChildLayout.setBackgroundResource(R.drawable.bg_solid_222_radius_8)
                    holder.itemTaskChildLayout.backgroundTintList = ColorTintUtil.getColorTintFromColor(0x3CFFFFFF)
                    holder.itemTaskChildStatus.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFFFF.toInt())
                    holder.itemTaskChildStatus.setTextColor(try {
                        // Uses the parent card's button colour, with a fixed teal if it is missing
                        // or malformed.
                        Color.parseColor(tasks[taskPos].btn_color)
                    } catch (e: Exception) {
                        Color.parseColor("#00C0C7")
                    })
                    holder.itemTaskChildStatus.isEnabled = true
                }
                "3" -> {
                    holder.itemTaskChildLayout.setBackgroundResource(R.drawable.bg_stroke_3fff_radius_8)
                    holder.itemTaskChildLayout.backgroundTintList = null
                    holder.itemTaskChildStatus.backgroundTintList = ColorTintUtil.getColorTintFromColor(0x33FFFFFF)
                    holder.itemTaskChildStatus.setTextColor(Color.WHITE)
                    holder.itemTaskChildStatus.isEnabled = false
                }
                else -> {
                    holder.itemTaskChildLayout.setBackgroundResource(R.drawable.bg_solid_222_radius_8)
                    holder.itemTaskChildLayout.backgroundTintList = ColorTintUtil.getColorTintFromColor(0x3CFFFFFF)
                    holder.itemTaskChildStatus.backgroundTintList = ColorTintUtil.getColorTintFromColor(0x99FFFFFF.toInt())
                    // Button color of the task, dimmed with a 0x99 alpha
                    holder.itemTaskChildStatus.setTextColor(
                        try {
                            // For example "#00C0C7" becomes "#9900C0C7", which equals the
                            // fallback. An eight-digit or malformed value throws and falls back.
                            Color.parseColor(tasks[taskPos].btn_color.replace("#", "#99"))
                        } catch (e: Exception) {
                            Color.parseColor("#9900C0C7")
                        }
                    )
                    holder.itemTaskChildStatus.isEnabled = false
                }
            }

            // Added on every bind and removed in onViewRecycled, so the two calls stay paired per
            // holder.
            PressEffectUtil.addPressEffect(holder.itemTaskChildStatus)
            holder.itemTaskChildStatus.onClick {
                // Claims the reward using this child's task id and its total as the animated prize
                // amount.
                receivedIntegral(child.task_id, child.total) {
                    if (it) {
                        // Mutates the shared child object, so the rebind below and any later bind
                        // read the claimed state.
                        child.state = "3"
                        // adapterPosition is read when the reply arrives, so it targets the
                        // holder's current slot even if items moved.
                        notifyItemChanged(holder.adapterPosition)
                    }
                }
            }
        }

        override fun onViewRecycled(holder: TaskChildViewHolder) {
            PressEffectUtil.removePressEffect(holder.itemTaskChildStatus)
            super.onViewRecycled(holder)
        }
    }

    inner class TaskChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTaskChildTitle: TextView = itemView.findViewById(R.id.itemTaskChildTitle)
        val itemTaskChildLayout: LinearLayout = itemView.findViewById(R.id.itemTaskChildLayout)
        val itemTaskChildPrize: TextView = itemView.findViewById(R.id.itemTaskChildPrize)
        val itemTaskChildStatus: TextView = itemView.findViewById(R.id.itemTaskChildStatus)

        init {
            itemTaskChildTitle.setTypeface(FontsUtil.centuryGothicBold)
            itemTaskChildPrize.setTypeface(FontsUtil.centuryGothicBold)
            // The cast requires the cell's parent in item_task_child to be a LinearLayout; any
            // other parent throws ClassCastException.
            itemTaskChildLayout.layoutParams = (itemTaskChildLayout.layoutParams as LinearLayout.LayoutParams).apply {
                width = taskItemAttributes.itemWidth
                // Keeps a 70:94 aspect ratio; e.g. an itemWidth of 210px gives a height of 282px.
                height = (taskItemAttributes.itemWidth * 94 / 70f).toInt()
            }
            PressEffectUtil.addPressEffect(itemTaskChildStatus)
        }
    }

    // Counts the shown integral up step by step, then reloads the task data
    private val counter = object : Runnable {
        override fun run() {
            // For example, after a base of 1000 and a prize of 100 (step 6), the frames show 1000,
            // 1006 … 1090.
            integralCount.text = OtherUtil.format3Num(integral + count * stepLength)
            // Frames run for count 0 to 15, 100ms apart. At count 16 this frame's text is replaced
            // at once by the exact target, which also covers the remainder left by integer
            // division.
            if (count < stepCount) {
                handler.postDelayed(this, 100L)
                count++
            } else {
                // Clearing the flag lets a later claim queue the counter again.
                isAnimationEnd = true
                count = 0
                integralCount.text = OtherUtil.format3Num(showIntegral)
                integralAnimation.setImageResource(R.drawable.ic_integral_42)
                integralIcon.visibility = View.VISIBLE
                integralAnimation.visibility = View.GONE
                // Reloads tasks and balance after the animation, so the list and number match the
                // server state.
                getDataFromServer()
            }
        }
    }

    override fun onDestroy() {
        // Stops a queued frame from touching views after the activity is destroyed.
        handler.removeCallbacks(counter)
        super.onDestroy()
    }

    private fun playAnimation(prize: Int) {
        SoundsUtil.playSound("get_coin.mp3", 0.6F)

        integralAnimation.visibility = View.VISIBLE
        integralIcon.visibility = View.INVISIBLE
        ImageLoader.displayAnimatedWebp(this, R.drawable.jf_1_6s, integralAnimation)
        // The previous target becomes the new base, so a claim made mid-animation continues from
        // the last target and not from zero.
        integral = showIntegral
        showIntegral += prize
        // Integer division: a prize of 100 gives 6 per step, and a prize under 16 gives 0, so the
        // number only jumps at the end.
        stepLength = prize / stepCount
        count = 0
        // If a count-up is already running, the reset count and new base are picked up by the
        // queued runnable instead of a second one being posted.
        if (isAnimationEnd) {
            handler.postDelayed(counter, 100L)
            isAnimationEnd = false
        }
    }

    private fun getDataFromServer() {
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("task_panel", "money", "is_chairman"))
            .start(TaskList::class.java) {
                // On failure the shown balance and list stay as they were; only the loading popup
                // is closed.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    isChairman = it.isChairman
                    // Commas are removed before parsing, since the server sends a formatted number
                    // that format3Num reformats for display.
                    showIntegral = it.money.replace(",", "").toInt()
                    integral = it.money.replace(",", "").toInt()
                    integralCount.text = OtherUtil.format3Num(it.money)
                    tasks = it.data
                    taskAdapter.notifyDataSetChanged()
                }
                // Runs on both success and failure.
                PopLoading.dismiss(this@TaskActivity)
            }
    }

    fun receivedIntegral(taskId: String, prize: Int, callback: (Boolean) -> Unit) {
        PopLoading.show(this)
        // The loading popup shown above is dismissed in this callback on every outcome.
        post("task-log/create").addParam("task_id", taskId).start<BaseResponseEntity> {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // The caller's callback runs before the toast and animation, so the child is
                // marked claimed right away.
                callback(true)
                ToastUtils.showToast(R.string.receive_success)
                playAnimation(prize)
            } else
                callback(false)
            PopLoading.dismiss(this)
        }
    }
}
