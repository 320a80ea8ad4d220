package res

import com.cytedex.voicerecorder.R

/**
 * The app wall's layouts, from the app's R.
 */
object Layouts {
    val activity_app_wall = R.layout.activity_app_wall
    val fragment_app_wall = R.layout.fragment_app_wall
}
