/*
 * Test harness that drives the app as a phone would. Constructing Host points the app at the local
 * server and the engine binary directory. A test changes settings, then calls start, draws screens
 * with showScreen and waits with waitFor. It reads the floating window's text and arrows back, and
 * ends with close.
 */
package com.su.chesswizard

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.media.ImageReader
import android.os.Binder
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.su.chesswizard.service.ScreenRecorderService
import com.su.chesswizard.tools.Settings
import com.su.chesswizard.views.ChessBoard
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ServerSocket
import java.util.Collections

/**
 * The stand-in server of stubs/, started once for the whole run on a free port of 127.0.0.1; every
 * request it prints is kept in [requests].
 */
object StubServerProcess {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    val url: String by lazy {
        // Binding port 0 picks a free port, which is closed again so the child process can listen
        // on it.
        val port = ServerSocket(0).use { it.localPort }
        // Launches the single-file Java source with the port as its argument.
        val process = ProcessBuilder("java", "stubs/StubServer.java", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        // The first output line must announce listening; otherwise the run fails here, before any
        // request is made.
        check(lines.readLine()?.startsWith("listening") == true) { "stub server did not start" }
        // A daemon thread collects every later line, so it never keeps the test JVM alive.
        Thread { lines.forEachLine { requests.add(it) } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }
}

/**
 * The host's part, as Android does it on a phone: installs the app (its native library directory),
 * opens MainActivity, answers the overlay and capture dialogs, binds the service, and plays the
 * phone's screen by drawing frames into the capture surface.
 */
class Host : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    // MainActivity opens on first use, so that a test's settings are stored before it reads them.
    private val controller = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity
        get() = controller.value.get()
    val service: ScreenRecorderService = Robolectric.buildService(ScreenRecorderService::class.java).create().get()

    init {
        // startEngine looks for the engine binary in this directory.
        app.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        Settings.setBookUrl(app, StubServerProcess.url)
        Settings.setBaseUrl(app, StubServerProcess.url)
    }

    /** Taps start and grants what the app asks for; the floating window then shows. */
    fun start() {
        // With overlays refused, the start button first opens the overlay permission screen.
        ShadowSettings.setCanDrawOverlays(false)
        button("启动").performClick()
        val overlay = shadowOf(activity).nextStartedActivityForResult
        ShadowSettings.setCanDrawOverlays(true)
        // The cancelled result is enough, because onActivityResult rechecks the permission and
        // then asks for capture.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        val capture = shadowOf(activity).nextStartedActivityForResult
        val component = ComponentName(app, ScreenRecorderService::class.java)
        // Makes bindService deliver the real service's binder to MainActivity's connection.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
        // The granted result carries the projection binder under the platform's extra name.
        val granted = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, granted)
        // Runs the connection callback, which starts recording and shows the floating window.
        idle()
    }

    fun button(text: String) = activity.window.decorView.touchables.first { (it as? TextView)?.text == text }

    /**
     * Draws the screen: [placement] is a FEN placement read as seen on screen, top row first. Each
     * piece is a palette rectangle (stubs/README.md) in its cell of a board at (16, 100), 36 px cells.
     */
    fun showScreen(placement: String) {
        // Each digit expands to that many dots, giving 64 cells read row by row.
        val cells = placement.replace("/", "").replace(Regex("[1-8]")) { ".".repeat(it.value.toInt()) }
        val reader = ReflectionHelpers.getField<ImageReader>(service, "imageReader")
        // The service keeps the two newest frames and hands on the older one: draw it twice.
        repeat(2) {
            val canvas = reader.surface.lockHardwareCanvas()
            canvas.drawColor(Color.rgb(60, 60, 60))
            cells.forEachIndexed { index, letter ->
                val type = "rRnNbBqQkKpP".indexOf(letter)
                if (type < 0) return@forEachIndexed
                // Example: 'K' is index 9, which is odd, so its level is 255 and pair 4 gives
                // "101", which is rgb(255, 0, 255). 'r' is index 0, giving rgb(128, 0, 0).
                val level = if (type % 2 == 1) 255 else 128
                val channels = listOf("100", "010", "001", "110", "101", "011")[type / 2].map { if (it == '1') level else 0 }
                // Each rectangle is 24 px, inset 6 px into its 36 px cell, so its centre is the
                // cell's centre.
                val x = 16f + index % 8 * 36 + 6
                val y = 100f + index / 8 * 36 + 6
                canvas.drawRect(x, y, x + 24, y + 24, Paint().apply { color = Color.rgb(channels[0], channels[1], channels[2]) })
            }
            reader.surface.unlockCanvasAndPost(canvas)
            idle()
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [done] holds, for at most [seconds]; [eachTask], when given, runs
     * after every task the looper runs.
     */
    fun waitFor(seconds: Int = 20, eachTask: (() -> Unit)? = null, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            // Without eachTask the looper runs until idle; with it, tasks run one at a time so the
            // caller can act between them.
            if (eachTask == null) idle() else while (!looper.isIdle) {
                looper.runOneTask()
                eachTask()
            }
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    val floatingView: LinearLayout?
        get() = service.floatingWindowService?.let { ReflectionHelpers.getField<LinearLayout>(it, "floatingView") }

    val description: String
        get() = floatingView?.findViewById<TextView>(R.id.tip_label)?.text?.toString() ?: ""

    /** The screen squares (row × 8 + column) that the floating board's arrows join. */
    val arrows: List<Pair<Int, Int>>
        get() {
            val board = service.floatingWindowService?.chessBoard ?: return emptyList()
            val cell = board.width / 8f
            return ReflectionHelpers.getField<List<ChessBoard.Arrow>>(board, "arrows").map {
                // approximate() gives (fraction, x, y) triples; the first two are the line's ends.
                val points = it.path.approximate(0.5f)
                // Example: with 36 px cells, a point at x 90, y 200 lies in row 5, column 2, which
                // is square 42.
                fun square(i: Int) = (points[i * 3 + 2] / cell).toInt() * 8 + (points[i * 3 + 1] / cell).toInt()
                square(0) to square(1)
            }
        }

    /** Another screen of the app now covers MainActivity. */
    fun leave() {
        // Pausing and stopping runs MainActivity.onStop, which hands the drop-step listener to
        // MoreSettingsActivity.
        controller.value.pause().stop()
    }

    override fun close() {
        // An activity that was never opened is not created just to destroy it.
        if (controller.isInitialized()) controller.value.destroy()
    }
}
