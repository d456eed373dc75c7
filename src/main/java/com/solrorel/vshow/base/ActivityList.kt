/*
 * Tracks the app's activities through lifecycle callbacks registered in init, so init must run
 * before any activity is created. It keeps them in creation order, gives each a MainScope and
 * remembers the last resumed one. It also counts started activities to tell the foreground from
 * the background. The finish helpers and showActivity pick activities from that list by class name
 * and never finish an AVChatActivity. Background changes and activity destruction are reported to
 * registered listeners.
 */
package com.solrorel.vshow.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.solrorel.vshow.modules.avchat.AVChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

object ActivityList {
    /**
     * Set on every resume and never cleared, so after a pause or destroy it still holds the last
     * resumed activity.
     */
    var currentShowingActivity: Activity? = null
        private set
    /**
     * Count of activities between onStart and onStop; going from one to zero marks the app as
     * background.
     */
    private var startedActivityCount = 0
    private val activities = ArrayList<Activity>()
    private val coroutineScopes = HashMap<Activity, CoroutineScope>()
    private val activityDestroyCallbacks = HashSet<(Activity) -> Unit>()
    private val appBackgroundStatusChangedCallbacks = HashSet<(Boolean) -> Unit>()

    /**
     * Starts true so the first onActivityStarted reports the switch to foreground by invoking
     * listeners with false.
     */
    private var appIsBackground = true

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
                coroutineScopes[activity] = MainScope()
            }

            override fun onActivityStarted(activity: Activity) {
                // The app is reported as foreground only on the step from background, not on each
                // start.
                startedActivityCount++
                if (appIsBackground) {
                    appIsBackground = false
                    appBackgroundStatusChangedCallbacks.forEach { it.invoke(appIsBackground) }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                currentShowingActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivityCount--
                if (startedActivityCount == 0 && !appIsBackground) {
                    appIsBackground = true
                    appBackgroundStatusChangedCallbacks.forEach { it.invoke(appIsBackground) }
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
                // The scope is removed and cancelled together, so coroutines launched in it stop
                // with the activity.
                coroutineScopes.remove(activity)?.cancel()
                // Iterates over a copy so a callback may unregister itself without breaking the
                // iteration.
                activityDestroyCallbacks.toList().forEach { it.invoke(activity) }
            }

        })
    }

    fun findActivity(activityName: String): List<Activity> {
        return activities.filter { it.javaClass.name == activityName }
    }

    fun findTopActivity(): Activity? {
        // The last created activity still alive, which is not necessarily the one on screen.
        return if (activities.isEmpty()) null else activities[activities.size - 1]
    }

    fun finishActivity(activityName: String) {
        finishActivities(activities.filter {
            when (it) {
                is AVChatActivity -> false
                else -> it.javaClass.name == activityName
            }
        })
    }

    fun finishActivity(activity: Class<out Activity>) {
        finishActivity(activity.name)
    }

    fun finishAllActivities() {
        finishActivities(activities.filter {
            when (it) {
                is AVChatActivity -> false
                else -> true
            }
        })
    }

    fun finishAllActivitiesWithOut(activityName: String) {
        finishActivities(activities.filter {
            when (it) {
                is AVChatActivity -> false
                else -> it.javaClass.name != activityName
            }
        })
    }

    fun finishAllActivitiesWithOut(activity: Class<out Activity>) {
        finishAllActivitiesWithOut(activity.name)
    }

    /**
     * The parameter shadows the field; activities already finishing are skipped so finish is not
     * called on them again.
     */
    private fun finishActivities(activities: List<Activity>) {
        activities.filter { !it.isFinishing }.forEach {
            it.finish()
        }
    }

    fun showActivity(activity: Class<out Activity>) {
        // Only when an instance of the given class is alive is every other non-finishing activity,
        // except AVChatActivity, finished; otherwise nothing happens.
        if (findActivity(activity.name).isNotEmpty()) {
            activities.filter { it.javaClass != activity }
                    .filter {
                        when (it) {
                            is AVChatActivity -> false
                            else -> !it.isFinishing
                        }
                    }
                    .forEach {
                        it.finish()
                    }
        }
    }

    val isEmpty: Boolean
        get() = activities.isEmpty()

    fun getCoroutineScope(activity: Activity): CoroutineScope? {
        return coroutineScopes[activity]
    }

    /**
     * Callbacks live in a HashSet, so adding the same lambda instance twice returns false, and
     * removal needs that same instance.
     */
    fun registerActivityDestroyCallback(callback: (Activity) -> Unit): Boolean {
        return activityDestroyCallbacks.add(callback)
    }

    fun unRegisterActivityDestroyCallback(callback: (Activity) -> Unit): Boolean {
        return activityDestroyCallbacks.remove(callback)
    }

    fun registerAppBackgroundStatusChangedCallback(callback: (Boolean) -> Unit): Boolean {
        return appBackgroundStatusChangedCallbacks.add(callback)
    }

    fun unRegisterAppBackgroundStatusChangedCallback(callback: (Boolean) -> Unit): Boolean {
        return appBackgroundStatusChangedCallbacks.remove(callback)
    }

    fun appIsBackground(): Boolean {
        return appIsBackground
    }

}
