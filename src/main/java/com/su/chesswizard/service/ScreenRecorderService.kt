/*
 * Bound service that mirrors the screen into an ImageReader through MediaProjection, turns each
 * image into a Bitmap and passes frames to a callback from a polling thread about five times a
 * second. onBind creates the floating window helper and returns a binder that exposes this
 * instance. The client then sets the callback and calls startRecording with the projection consent
 * result. stopRecording can be called by the client or by the projection's onStop; it ends the
 * loop, dismisses the overlay and releases the display, reader and projection.
 */
package com.su.chesswizard.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class ScreenRecorderService : Service() {
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var frameUpdateRunnable: Runnable? = null
    /**
     * Volatile so the capture thread sees the false written by stopRecording and its loop ends.
     */
    @Volatile
    private var isRecording = false
    /**
     * Created in onBind; until the service is bound, its show and dismiss calls are skipped.
     */
    var floatingWindowService: FloatingWindowService? = null

    private val binder = LocalBinder()
    private var callback: ScreenRecorderCallback? = null

    private val backgroundHandler = Handler(HandlerThread("ScreenRecorder").apply { start() }.looper)

    // Filled by the image listener and read on the capture thread.
    private var bitmapQueue: Queue<Bitmap> = ConcurrentLinkedQueue()

    override fun onBind(intent: Intent): IBinder {
        floatingWindowService = FloatingWindowService(this)
        return binder
    }

    inner class LocalBinder : Binder() {
        fun getService(): ScreenRecorderService = this@ScreenRecorderService
    }

    fun setCallback(callback: ScreenRecorderCallback) {
        this.callback = callback
    }

    fun startRecording(resultCode: Int, data: Intent) {
        if (isRecording) return

        isRecording = true
        floatingWindowService?.show()

        val metrics = DisplayMetrics()
        (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val density = metrics.densityDpi

        // Holds at most two images, and each one is closed after copying so the next can be
        // acquired.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // With a null handler, the listener runs on the Looper of the thread that calls
        // startRecording.
        imageReader?.setOnImageAvailableListener({ reader ->
            val image = reader.acquireNextImage()
            image?.let {
                val plane = image.planes[0]
                val buffer = plane.buffer
                val pixelStride = plane.pixelStride
                val rowStride = plane.rowStride
                // Rows can be padded: width 1080, pixelStride 4 and rowStride 4352 give a
                // rowPadding of 32, so the bitmap is 1088 pixels wide and copyPixelsFromBuffer
                // takes the whole buffer, with the extra columns on the right.
                val rowPadding = rowStride - pixelStride * width

                val bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(buffer)

                // The oldest frame is dropped once there are more than two, so the queue holds at
                // most two frames after each listener run.
                bitmapQueue.add(bitmap)
                if (bitmapQueue.size > 2) {
                    bitmapQueue.poll()
                }

                it.close()
            }
        }, null)

        // 开启捕获线程
        thread {
            while (isRecording) {
                val currentTime = System.currentTimeMillis()
                // peek leaves the frame queued, so it is sent again until newer frames push it out.
                // It is null when the queue was emptied meanwhile.
                bitmapQueue.peek()?.let { callback?.onFrameAvailable(it) }
                val usingTime = System.currentTimeMillis() - currentTime
                // Keeps each pass to about 200 ms: a 50 ms callback is followed by a 150 ms sleep,
                // and a callback of 200 ms or more gets no sleep.
                if (usingTime < 200L) {
                    Thread.sleep(200 - usingTime)
                }
            }
            Log.d("screen recording", "thread exited")
        }

        // 启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The service goes into the foreground, with the media projection type from Q onward,
            // before the projection is obtained below.
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, createNotification())
        }

        // 初始化MediaProjection
        mediaProjection = (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
            .getMediaProjection(resultCode, data)?.apply {
                // Tears recording down when the projection stops; any onStop caused by
                // stopRecording's own stop() call returns early at the isRecording guard.
                registerCallback(object : MediaProjection.Callback() {
                                     override fun onStop() {
                                         stopRecording()
                                     }
                                 },
                    null
                )
            }

        // 创建虚拟显示
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenRecorder",
            width, height, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface, null, null
        )
    }

    fun stopRecording() {
        if (!isRecording) return

        isRecording = false
        // The board is cleared while the overlay still exists, and then the overlay is dismissed.
        floatingWindowService?.chessBoard?.removeAllTextViews()
        floatingWindowService?.dismiss()

        frameUpdateRunnable?.let {
            backgroundHandler.removeCallbacks(it)
            frameUpdateRunnable = null
        }

        bitmapQueue.clear()

        try {
            virtualDisplay?.release()
            imageReader?.close()
            mediaProjection?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            virtualDisplay = null
            imageReader = null
            mediaProjection = null
            stopForeground(true)
        }
    }

    override fun onDestroy() {
        backgroundHandler.looper.quitSafely()
        super.onDestroy()
    }

    private fun createNotification(): Notification {
        val channelId = "screen_recorder_channel"
        val notificationManager = getSystemService(NotificationManager::class.java)

        val channel = NotificationChannel(
            channelId,
            "Screen Recorder",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel with an existing id does not add a second one, so doing this on every
        // start still leaves one channel.
        notificationManager.createNotificationChannel(channel)

        return Notification.Builder(this, channelId)
            .setContentTitle("Screen Recording")
            .setContentText("Recording in progress")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
    }
}
