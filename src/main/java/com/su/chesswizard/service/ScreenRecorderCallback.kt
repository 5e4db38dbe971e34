/*
 * Receives each screen frame as a Bitmap from the recorder.
 */
package com.su.chesswizard.service

import android.graphics.Bitmap

interface ScreenRecorderCallback {
    fun onFrameAvailable(bitmap: Bitmap)
}
