package com.cytedex.voicerecorder

import analytics.AnalyticsManager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import api.API_TX_Manager

import com.zenvivel.toutiaolibrary.TTManagerHolder
import com.zenvivel.umlibrary.UMPostUtils

import app.audio.PrefKeys

import util.AppInfoUtils

/**
 * Application 类
 *
 * 负责应用全局初始化工作，包括：
 * - 注册 Activity 生命周期回调，用于跟踪当前页面（供 ProcessLifecycleObserver 使用）
 * - 注册进程级生命周期观察器，用于监听前后台切换
 * - 预初始化友盟统计
 * - 初始化广告 SDK（PrefKeys.isFirstLaunch 返回 false 时）
 * - 固定字体缩放为 1.0
 */
class MyApplication : Application() {

    /** 进程生命周期观察器，懒加载 */
    private val processObserver by lazy {
        // Names are matched against the part of localClassName after the last dot. Entries must be
        // simple class names without a package.
        ProcessLifecycleObserver(this).apply {
            // 设置排除的页面（这些页面不显示全屏视频广告）
            setExcludedActivities(
                arrayOf(
                    "SplashActivity",
                    "GetMediaActivity",
                    "PreviewActivity",
                    "FullVideoActivity",
                    "Stub_Standard_Portrait_Activity"
                )
            )
        }
    }

    /**
     * 初始化统计（包名、版本号、渠道号）
     */
    private fun initUmeng() {
        AnalyticsManager.getInstance().  // 获取统计实例
            init(
                this,  // 上下文
                packageName,  // 应用包名
                AppInfoUtils.getVersionCode(this),  // 版本号
                AppInfoUtils.getUmengChannel(this)  // 渠道号
            )
    }

    /**
     * 附加 Context 到基类，并安装 MultiDex 支持
     *
     * MultiDex 允许应用支持超过 64K 方法数限制
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed right after the base context is attached and before onCreate runs.
        // This lets classes from secondary dex files load before any initialisation below uses
        // them.
        MultiDex.install(this)  // 安装 MultiDex 支持
    }

    /**
     * 初始化广告 SDK
     *
     * 初始化内容：
     * - 友盟统计初始化
     * - 今日头条广告 SDK
     * - 腾讯广告 SDK
     *
     * 注意：如果 PrefKeys.isFirstLaunch 返回 true，则不初始化
     */
    fun initAdSdks() {
        // The three SDKs start only once the privacy policy is agreed. Nothing records that this ran, so
        // each call repeats the SDK initialisation.
        if (!PrefKeys.PrefStore.isFirstLaunch(this)) {
            UMPostUtils.init(this)  // 友盟初始化
            UMPostUtils.setDebugLog(false)  // 关闭友盟调试日志
            // 今日头条初始化
            TTManagerHolder.doInit(
                this,  // 上下文
                "YOUR_TT_APP_ID",  // 广告平台 ID
                false,
                false,
                false,
                false,
                false,
                false
            )
            // The Tencent SDK is started only when its manager instance exists; otherwise it is
            // skipped without any log.
            if (API_TX_Manager.getInstance() != null) {
                API_TX_Manager.getInstance().init(this, "YOUR_TX_APP_ID")  // 腾讯广告初始化
            }
        }
    }

    /**
     * 获取 Resources 对象，固定字体缩放
     *
     * 当用户在系统设置中调整字体大小时，系统会修改 fontScale
     * 这里强制将 fontScale 重置为 1.0，保持应用字体大小一致性
     *
     * @return 修复后的 Resources 对象
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        // 检查字体缩放是否被修改
        if (resources != null && resources.configuration.fontScale != 1f) {
            // This writes into the Configuration held by these Resources, and updateConfiguration
            // then applies it. Later calls see fontScale 1 and skip this block.
            val configuration: Configuration = resources.configuration
            configuration.fontScale = 1f  // 强制设置为 1.0（标准大小）
            // 获取 DisplayMetrics 用于更新配置
            val metrics = resources.displayMetrics
            // 应用修复后的配置
            resources.updateConfiguration(configuration, metrics)
        }
        return resources!!
    }

    /**
     * Application 创建时的回调
     *
     * 初始化流程：
     * 1. 注册进程生命周期观察器
     * 2. 注册 Activity 生命周期回调
     * 3. 预初始化友盟统计
     * 4. 完成统计初始化
     * 5. 初始化广告 SDK
     */
    override fun onCreate() {
        // Umeng pre-initialisation below must stay ahead of initUmeng and initAdSdks, which calls
        // UMPostUtils.init.
        super.onCreate()

        // 1. 注册进程生命周期观察器，监听前后台切换
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)

        // 2. 注册 Activity 生命周期回调
        // 用于在 Activity 创建和恢复时更新当前页面信息
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Activity 创建时保存当前页面名称
                Log.e("onActivityCreated", activity.localClassName)
                // The page is recorded on both create and resume. After returning from another
                // activity, the resumed one becomes current, not the last created.
                processObserver.setCurrentActivity(activity.localClassName)
            }

            override fun onActivityStarted(activity: Activity) {
                // 不处理
            }

            override fun onActivityResumed(activity: Activity) {
                // Activity 恢复时更新当前页面信息
                Log.e("onActivityResumed", activity.localClassName)
                processObserver.setCurrentActivity(activity.localClassName)
            }

            override fun onActivityPaused(activity: Activity) {
                // Activity 暂停时不处理
            }

            override fun onActivityStopped(activity: Activity) {
                // Activity 停止时不处理
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                // 保存实例状态时不处理
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Activity 销毁时不处理
            }
        })

        // 3. 获取渠道号
        val channel = AppInfoUtils.getUmengChannel(this)
        // 预初始化友盟
        UMPostUtils.preInit(this, "YOUR_UMENG_APP_KEY", channel)

        // 4. 完成统计初始化
        initUmeng()

        // 5. 初始化广告 SDK
        initAdSdks()
    }
}
