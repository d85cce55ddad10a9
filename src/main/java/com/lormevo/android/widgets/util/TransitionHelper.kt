package com.lormevo.android.widgets.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.lormevo.android.widgets.R

/**
 * Stores activity transitions in intent extras and applies them.
 */
object TransitionHelper {

    /**
     * Both keys use -1 as "no transition". That is also the default read back when the extra is
     * absent.
     */
    private val enterKey = "animation_key"
    private val exitKey = "exit_animation_key"

    fun putEnterAnimation(i: Intent, animation: Transition) {
        i.putExtra(enterKey, animation.code)
    }

    fun putExitAnimation(i: Intent, animation: Transition) {
        i.putExtra(exitKey, animation.code)
    }

    /**
     * Writes -1 rather than removing the extra, and the read side treats both the same way.
     */
    fun clearEnterAnimation(i: Intent) {
        i.putExtra(enterKey, -1)
    }

    /**
     * Applies the transition stored in the activity's intent.
     * Transitions are skipped on Motorola devices.
     *
     * @param activity the activity to animate
     * @param start    if this transition is for showing the activity.
     * pass true if it is.
     * @return true if a transition was applied.
     */
    fun applyTransition(activity: Activity, start: Boolean): Boolean {
        var shouldApply = true
        // Manufacturer is matched case-insensitively. On such devices the intent extras are not
        // consumed.
        if (Build.MANUFACTURER.equals("motorola", true)) {
            shouldApply = false
        }
        var did = false
        if (shouldApply) {
            val i = activity.intent
            did = applyTransitionFromIntent(i, activity, start)
        }
        return did
    }


    /**
     * for when you prefer to work with an intent.
     * See [applyTransition].
     *
     * @param i        `Intent` for the activity
     * @param activity your activity
     * @param start    if this activity is just now starting?
     * @return true if did animation
     */
    fun applyTransitionFromIntent(i: Intent,
                                  activity: Activity,
                                  start: Boolean): Boolean {
        var did = false
        val ien = i.getIntExtra(enterKey, -1)
        val ien2 = i.getIntExtra(exitKey, -1)
        var didVal = -1
        // An enter animation takes precedence, whatever start is. The exit animation is used only
        // when finishing (start false) and no enter value is set.
        if (ien != -1) {
            didVal = ien
        } else if (ien2 != -1 && !start) {
            didVal = ien2
        }
        if (didVal != -1) {
            // An unknown code maps to null, so no animation runs, but the extra is still reset
            // below.
            val t = Transition.fromCode(didVal)
            if (t != null) {
                when (t) {
                    Transition.LEFT_RIGHT -> {
                        did = true
                        if (start) {
                            activity.overridePendingTransition(R.anim.slide_in_left,
                                    R.anim.slide_out_left)
                        } else {
                            activity.overridePendingTransition(R.anim.slide_in_right,
                                    R.anim.slide_out_right)
                        }
                    }
                    Transition.RIGHT_LEFT -> {
                        did = true
                        if (start) {
                            activity.overridePendingTransition(R.anim.slide_in_right,
                                    R.anim.slide_out_left)
                        } else {
                            activity.overridePendingTransition(R.anim.slide_in_left,
                                    R.anim.slide_out_right)
                        }
                    }
                    Transition.UP_DOWN -> {
                        did = true
                        if (start) {
                            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
                        } else {
                            activity.overridePendingTransition(R.anim.stay,
                                    R.anim.slide_out_down)
                        }
                    }
                }
            }
            // Resets whichever extra was used, so a later call on the same intent, for example
            // after recreation, does not animate again.
            if (ien != -1) {
                i.putExtra(enterKey, -1) // consume the extra
            } else {
                i.putExtra(exitKey, -1) // consume the extra
            }
        }
        return did
    }
}
