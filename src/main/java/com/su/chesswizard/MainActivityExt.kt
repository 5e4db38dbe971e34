/*
 * Screen width and height in pixels as Float, read again from the display metrics on every access.
 */
package com.su.chesswizard

val MainActivity.screenWidth: Float
    get() = resources.displayMetrics.widthPixels.toFloat() // 屏宽
val MainActivity.screenHeight: Float
    get() = resources.displayMetrics.heightPixels.toFloat() // 屏高
