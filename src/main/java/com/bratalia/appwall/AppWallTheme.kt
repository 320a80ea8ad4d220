/*
 * Supplies fixed styling values for the app wall screen from one shared instance; every getter
 * returns a constant.
 */
package com.bratalia.appwall

import com.cytedex.voicerecorder.R

/**
 * The app wall's look: toolbar and title colours ("#RRGGBB", read with Color.parseColor), title
 * text, and whether the back and setting icons show.
 */
class AppWallTheme private constructor() {

    fun getToolbarColor(): String = "#FFFFFF"

    fun getTitleColor(): String = "#333333"

    fun getTitle(): String = "应用推荐"

    fun isShowBack(): Boolean = true

    fun getBackIcon(): Int = R.drawable.app_wall_back

    fun isShowSetting(): Boolean = false

    fun getSettingIcon(): Int = R.drawable.app_wall_setting

    companion object {
        /**
         * Created once when the companion loads; the private constructor leaves getInstance as the
         * only way to reach it.
         */
        private val instance = AppWallTheme()

        fun getInstance(): AppWallTheme = instance
    }
}
