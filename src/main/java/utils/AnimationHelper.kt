/*
 * Builds a new 300 ms vertical slide on every call, measured in the view's own height, for showing
 * and hiding a bar.
 */
package utils

import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * The delete bar slides up from below its place to show, and back down to hide.
 */
object AnimationHelper {

    /**
     * Y runs from one full height below (1f) up to the laid-out place (0f); hideAnimation runs the
     * same path in reverse.
     */
    fun showAnimation(): Animation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f
    ).apply { duration = 300 }

    fun hideAnimation(): Animation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f
    ).apply { duration = 300 }
}
