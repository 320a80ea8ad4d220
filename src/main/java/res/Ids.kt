package res

import com.cytedex.voicerecorder.R

/**
 * The app wall's view ids, from the app's R.
 */
object Ids {
    val app_wall_frame_layout = R.id.app_wall_frame_layout
    val app_wall_x5 = R.id.app_wall_x5
    val webview_progressbar = R.id.webview_progressbar
    val app_wall_back = R.id.app_wall_back
    val app_wall_setting = R.id.app_wall_setting
    val app_wall_toolbar = R.id.app_wall_toolbar
    val app_wall_refresh = R.id.app_wall_refresh
    val app_wall_title = R.id.app_wall_title
}
