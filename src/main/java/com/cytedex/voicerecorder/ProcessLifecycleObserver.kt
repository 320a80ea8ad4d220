package com.cytedex.voicerecorder

import android.content.Intent
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.cytedex.voicerecorder.activity.FullVideoActivity

import app.audio.AdAvailability

/**
 * 应用进程生命周期观察器
 * 
 * 功能：
 * 1. 记录应用进入后台的时间（onStop）
 * 2. 应用回到前台（onStart，首次除外）时，若后台停留超过间隔且当前页面不在排除列表中，
 *    启动 FullVideoActivity 显示全屏视频广告
 * 
 * 使用位置：在 MyApplication 中创建并注册
 */
class ProcessLifecycleObserver(private val application: MyApplication) : DefaultLifecycleObserver {

    /**
     * 最后一次应用进入后台的时间戳（毫秒）
     * 用于计算用户在后台停留的时长
     */
    private var lastStopTime: Long = 0

    /**
     * 当前页面名称
     * 用于在排除列表中检查是否需要显示广告
     */
    private var currentActivity: String? = null

    /**
     * 是否是第一次启动应用的标志
     * 用于跳过应用首次启动时的判断
     */
    private var firstStart = true

    /**
     * 不显示全屏视频广告的页面列表
     * 这些页面不会触发 FullVideoActivity 的启动
     */
    private var excludedActivities = arrayOf("SplashActivity")

    /**
     * 广告触发间隔时间（秒）
     * 由 AdAvailability 提供，默认值为 1 秒
     */
    private var intervalSeconds = 1

    /**
     * 设置不显示广告的页面列表
     * @param activities 页面类名称的数组，如 ["SplashActivity", "ResultActivity"]
     */
    fun setExcludedActivities(activities: Array<String>) {
        // The array is stored as passed, not copied, so later edits to it by the caller change the
        // exclusions.
        excludedActivities = activities
    }

    /**
     * 更新当前页面信息
     * @param name 页面类名（Activity.localClassName）
     */
    fun setCurrentActivity(name: String?) {
        currentActivity = name
    }

    override fun onCreate(owner: LifecycleOwner) {
        // 应用创建时的调试日志
        Log.e("AppObserver", "onCreate")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        // 应用暂停时的调试日志
        Log.e("AppObserver", "onPause")
    }

    override fun onResume(owner: LifecycleOwner) {
        // 应用恢复时的调试日志
        Log.e("AppObserver", "onResume")
    }

    /**
     * 应用启动或从后台唤醒时调用
     *
     * 逻辑：
     * 1. 第一次启动时跳过
     * 2. 其他情况下调用 maybeShowFullVideo() 判断是否显示全屏视频
     */
    override fun onStart(owner: LifecycleOwner) {
        // ProcessLifecycleOwner delivers one onStart at launch. Skipping it means an onStop has
        // always set lastStopTime before maybeShowFullVideo reads it.
        if (firstStart) {
            // 第一次启动时标记为非首次启动，不触发广告
            firstStart = false
        } else {
            // 非首次启动，判断是否应该显示全屏视频
            maybeShowFullVideo()
        }
        // 应用启动时的调试日志
        Log.e("AppObserver", "onStart")
    }

    /**
     * 应用停止或进入后台时调用
     * 记录停止时的时间戳，用于后续计算后台停留时长
     */
    override fun onStop(owner: LifecycleOwner) {
        Log.e("AppObserver", "onStop")
        // 记录当前时间戳，用于 onStart 中计算停留时长
        lastStopTime = System.currentTimeMillis()
    }

    /**
     * 判断是否需要显示全屏视频广告，如果满足条件则启动 FullVideoActivity
     * 
     * 判断条件（必须同时满足）：
     * 1. 全屏视频广告可用
     * 2. 后台停留时长超过 intervalSeconds，且 intervalSeconds 大于 0
     * 3. 当前页面不在排除列表中（如 SplashActivity）
     */
    private fun maybeShowFullVideo() {
        // Any exception from the availability checks or startActivity is printed and swallowed, so
        // a failed check never breaks the return to foreground.
        try {
            // intervalSeconds is overwritten on every check with the value from
            // getFullVideoAdType. Zero or negative suppresses the ad. The threshold is strict:
            // with 5, a stopTime of 5 shows nothing and 6 does.
            // 条件1：检查是否有全屏视频广告可用
            if (!AdAvailability.hasFullVideoAd(application)) return

            // 获取广告触发间隔时间（秒）
            intervalSeconds = AdAvailability.getFullVideoAdType(application)

            // 计算后台停留时长（毫秒转秒）
            val stopTime = (System.currentTimeMillis() - this.lastStopTime) / 1000

            // 条件2：停留时间超过阈值且阈值有效
            if (stopTime <= intervalSeconds || intervalSeconds <= 0) return
                // 验证当前页面信息有效
                if (currentActivity == null || currentActivity!!.isEmpty()) return
                    // 提取页面类名（取最后一个 "." 之后的部分）
                    val parts = currentActivity!!.split(".")
                    // split always returns at least one element, so this never yields null.
                    // "a.b.MainActivity" gives "MainActivity"; a name without dots is used whole.
                    val activityName = (if (parts.isNotEmpty()) {
                        if (parts.size > 1) parts[parts.size - 1] else parts[0]
                    } else null) ?: return

                    // 条件3：检查页面是否在排除列表中
                    if (!excludedActivities.contains(activityName)) {
                        // 启动 FullVideoActivity（新任务栈）
                        val intent = Intent(this.application, FullVideoActivity::class.java)
                        // The Application context has no task of its own, so NEW_TASK is needed or
                        // startActivity throws.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        this.application.startActivity(intent)
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
