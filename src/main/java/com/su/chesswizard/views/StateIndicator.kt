/*
 * Draws a centred horizontal row of ten round 10dp dots, spaced 3dp apart by a transparent
 * divider, and marks one of them as current. Assigning state moves the accent color from the
 * previously marked dot to the dot at that index, while every size is converted from dp to pixels
 * through the display density.
 */
package com.su.chesswizard.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class StateIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private val DEFAULT_COLOR = Color.parseColor("#33FFFFFF")
        private val STATE_COLOR = Color.parseColor("#E9A66C")
    }

    /**
     * Setting state first repaints the previously tracked dot in the default color, then paints
     * the child at the new index in the accent color; an index outside 0..9 finds no child, so no
     * dot stays highlighted.
     */
    var state: Int = 0
        set(value) {
            field = value
            currentView?.let { prev ->
                prev.background = GradientDrawable().apply {
                    setColor(DEFAULT_COLOR)
                    // Half the 10dp dot size turns each square into a circle, e.g. at density 2.0
                    // the dot is 20px and the radius 10px.
                    cornerRadius = (dpToPx(context, 10) / 2).toFloat()
                }
            }
            currentView = getChildAt(value) as? TextView
            currentView?.let { view ->
                view.background = GradientDrawable().apply {
                    setColor(STATE_COLOR)
                    cornerRadius = (dpToPx(context, 10) / 2).toFloat()
                }
            }
        }

    /**
     * Holds the dot to reset on the next state change; it is null after an out-of-range state.
     */
    private var currentView: TextView? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER

        val pad = dpToPx(context, 3)
        showDividers = SHOW_DIVIDER_MIDDLE
        // Invisible divider that only provides spacing between the dots
        dividerDrawable = object : android.graphics.drawable.Drawable() {
            override fun getIntrinsicWidth(): Int = pad
            override fun draw(canvas: android.graphics.Canvas) {}
            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
            override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSPARENT
        }

        for (i in 0 until 10) {
            val size = dpToPx(context, 10)
            val square = TextView(context).apply {
                layoutParams = LayoutParams(size, size)
                setBackgroundColor(DEFAULT_COLOR)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    setColor(DEFAULT_COLOR)
                    cornerRadius = (size / 2).toFloat()
                }
            }
            addView(square)
        }
        // Child 0 is tracked here but keeps the default color until state is first assigned.
        currentView = getChildAt(0) as? TextView
    }

    private fun dpToPx(context: Context, dp: Int): Int {
        // The product is truncated, so 3dp at density 1.5 gives 4px rather than 4.5.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
