package com.m.vigoenbus.Utilities

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Tells horizontal swipes on the views it is set on; override onLeftSwipe and onRightSwipe.
 * @param activity Activity whose screen density scales the minimum swipe length
 */
open class ActivitySwipeDetector(val activity: Activity) : View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // A view that handles touches itself (a list) keeps them; any other one takes the
                // gesture so that its end reaches this listener.
                return !v.isClickable
            }
            MotionEvent.ACTION_UP -> {
                val deltaX = event.x - downX
                if (abs(deltaX) > MIN_DISTANCE_DP * activity.resources.displayMetrics.density
                        && abs(deltaX) > abs(event.y - downY)) {
                    if (deltaX < 0) onLeftSwipe() else onRightSwipe()
                    return true
                }
            }
        }
        return false
    }

    open fun onLeftSwipe() {}

    open fun onRightSwipe() {}

    companion object {
        const val MIN_DISTANCE_DP = 100
    }
}
