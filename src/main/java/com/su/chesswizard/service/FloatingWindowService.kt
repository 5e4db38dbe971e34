/*
 * Shows and removes a draggable overlay window that holds a chess board view, a tip label, a state
 * indicator and a retry button. show inflates one of two layouts, chosen by the stored floating
 * style, sizes the window in dp, wires the button to the callback and adds the view through the
 * WindowManager. dismiss removes the view and drops it. updateDesc and updateState write into the
 * inflated view and do nothing while no view exists. The button reads the callback field at click
 * time, so setCallback can be called before or after show.
 */
package com.su.chesswizard.service

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.su.chesswizard.R
import com.su.chesswizard.tools.Settings
import com.su.chesswizard.views.ChessBoard
import com.su.chesswizard.views.StateIndicator

class FloatingWindowService(private val context: Context) {

    private var windowManager: WindowManager? = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var floatingView: LinearLayout? = null
    /**
     * Set to true only after addView succeeds; it stops show from adding a second view and stops
     * dismiss from removing a view that was never added.
     */
    private var isShowing = false
    /**
     * Taken from the inflated layout in show and null until then.
     */
    var chessBoard: ChessBoard? = null
    private var callback: FloatingButtonCallback? = null

    fun setCallback(callback: FloatingButtonCallback) {
        this.callback = callback
    }

    fun updateDesc(desc: String) {
        floatingView?.findViewById<TextView>(R.id.tip_label)?.text = desc
    }

    fun updateState(state: Int) {
        floatingView?.findViewById<StateIndicator>(R.id.stateIndicator)?.state = state
    }

    private fun dpToPx(dp: Int): Int {
        // Rounds to the nearest pixel: at density 2.75, 50 dp gives 137.5 + 0.5 = 138.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        if (isShowing) {
            return
        }

        val floatingWindowsStyle = Settings.getFloatingStyle(context)
        // Style 0 uses the full layout in a window 150 dp tall; any other value uses the small
        // layout at 60 dp.
        if (floatingWindowsStyle == 0) {
            // 创建主悬浮窗
            floatingView = LayoutInflater.from(context).inflate(R.layout.floating_window, null) as LinearLayout
        } else {
            floatingView = LayoutInflater.from(context).inflate(R.layout.floating_window_small, null) as LinearLayout
        }
        chessBoard = floatingView?.findViewById(R.id.chess_board)

        // An alpha of 178 out of 255 draws the text as white at about 70% opacity.
        floatingView?.findViewById<Button>(R.id.button1)?.setTextColor(Color.argb(178, 255, 255, 255))
        floatingView?.findViewById<Button>(R.id.button1)?.setOnClickListener {
            this.callback?.onRetryButtonClick()
        }

        val params = WindowManager.LayoutParams().apply {
            width = dpToPx(300)
            height = dpToPx(if (floatingWindowsStyle == 0) 150 else 60)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // The overlay never takes key focus, and touches outside it pass through to the
            // windows behind it.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            format = PixelFormat.TRANSLUCENT
            // With START|TOP gravity, x and y are pixel offsets from the top-left corner, and the
            // drag handler below changes them.
            gravity = Gravity.START or Gravity.TOP
            x = 100
            y = 100
        }

        try {
            floatingView?.setOnTouchListener(object : View.OnTouchListener {
                private var initialX = 0
                private var initialY = 0
                private var initialTouchX = 0f
                private var initialTouchY = 0f

                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    when (event?.action) {
                        // ACTION_DOWN must be consumed so the MOVE events of the same gesture
                        // reach this listener; it records the window's start position and the raw
                        // screen touch point.
                        MotionEvent.ACTION_DOWN -> {
                            initialX = params.x
                            initialY = params.y
                            initialTouchX = event.rawX
                            initialTouchY = event.rawY
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // The new position is the start position plus the finger's offset: x
                            // of 100, a down at rawX 500 and a move to 540 give x of 140.
                            params.x = initialX + (event.rawX - initialTouchX).toInt()
                            params.y = initialY + (event.rawY - initialTouchY).toInt()
                            windowManager?.updateViewLayout(floatingView, params)
                            return true
                        }
                    }
                    return false
                }
            })

            // isShowing is set only after addView returns, so if the add fails it stays false and
            // show can run again.
            windowManager?.addView(floatingView, params)
            isShowing = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismiss() {
        if (!isShowing) return

        try {
            windowManager?.removeView(floatingView)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // These are cleared in finally even when removeView throws, so the next show inflates
            // a fresh view.
            floatingView = null
            isShowing = false
        }
    }

    fun updatePreview(bitmap: Bitmap) {
    }
}
