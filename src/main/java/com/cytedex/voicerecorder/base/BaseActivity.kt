/*
 * Activity base that keeps font scale at 1 whatever the system setting. onCreate inflates the
 * subclass's layout before calling initViews, so subclasses can look up their views there.
 */
package com.cytedex.voicerecorder.base

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun getResources(): Resources {
        val resources = super.getResources()
        // Only a scale other than 1 triggers the in-place update, so later calls skip it.
        if (resources != null && resources.configuration.fontScale != 1f) {
            val newConfig: Configuration = resources.configuration
            newConfig.fontScale = 1f
            resources.updateConfiguration(newConfig, resources.displayMetrics)
        }
        return resources!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initViews()
    }
    /**
     *布局id
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化控件
     */
    protected abstract fun initViews()

}
