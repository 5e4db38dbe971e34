/*
 * Turns captured screen frames into a tracked chess game and shows a suggested move for the user.
 * Each frame's detections become Pieces placed on an 8×8 screen grid. A starting position fixes
 * that grid and the user's colour. After that, a changed layout must hold over three frames before
 * it is accepted as a move. When it is the user's turn, the accepted layout is written as FEN and
 * sent to the opening book, or to a local UCI engine process once the book rounds are over. The
 * answer is drawn as an arrow, written to the floating window and optionally spoken. The book
 * coroutine and the engine reader thread both write calculating, and the engine bookkeeping is
 * guarded by synchronized(this).
 */
package com.su.chesswizard

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.su.chesswizard.ml.NcnnModelManager
import com.su.chesswizard.service.FloatingButtonCallback
import com.su.chesswizard.service.ScreenRecorderCallback
import com.su.chesswizard.service.ScreenRecorderService
import com.su.chesswizard.tools.ChessDBService
import com.su.chesswizard.tools.Settings
import com.su.chesswizard.views.ChessBoard
import com.su.chesswizard.views.ChessColor
import com.su.chesswizard.views.Piece
import com.su.chesswizard.views.PieceType
import com.su.chesswizard.views.Side

import java.io.BufferedWriter
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * A piece's FEN letter: upper case for White, lower case for Black.
 */
fun fenWithPiecesCode(piece: Piece): String {
    return if (piece.chessColor == ChessColor.WHITE) piece.getName() else piece.getName().lowercase()
}

/**
 * Receives frames and floating-button taps from the recorder service, and engine lines from the
 * reader thread started in startEngine.
 */
class MainActivity : AppCompatActivity(), ScreenRecorderCallback, FloatingButtonCallback, EngineCallback {

    /**
     * A changed layout climbs one state per frame in which it holds; at the last state it is
     * accepted as a move.
     */
    enum class BoardState { State0, State1, State2, State3 }

    /**
     * Result of checkSituation; when several checks fail, only the first one in checkSituation's
     * order is reported.
     */
    enum class SituationFlag { FlagOK, FlagUnknownPiece, FlagKingCount, FlagSameSquare, FlagPawnOnEdge }

    companion object {
        /**
         * Request codes that tell onActivityResult which of the two permission screens has
         * returned.
         */
        private const val REQUEST_OVERLAY = 2001
        private const val REQUEST_CAPTURE = 2002
        private const val MODEL_PATH = "chess_pieces"
        /**
         * Start position as placement() writes it with the user's side at the bottom, so it
         * matches for either colour.
         */
        private const val START_PLACEMENT = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR"
    }

    /**
     * Last move number for which the opening book is asked; replaced by the stored setting in
     * onCreate.
     */
    var dropBookStep = 10
    /**
     * True from the start of a book query or engine search until showMove or stop clears it. While
     * it is set, a pending shouldCallEngine waits. It is volatile because the IO coroutine and the
     * engine reader thread write it.
     */
    @Volatile var calculating = false
    /**
     * Set when the user is to move; cleared once updateStateWithPieces hands the layout to
     * callEngineWithPieces.
     */
    var shouldCallEngine = false
    var state = BoardState.State0
    // The accepted layout (baseline) and the layout of the latest frame, both in PieceTypeComparator order.
    var prevPieces = ArrayList<Piece>()
    var statePieces = ArrayList<Piece>()
    /**
     * Null until the recorder service is bound and its floating window exists, so every use of it
     * is null-checked.
     */
    val chessBoard: ChessBoard?
        get() = recorder?.floatingWindowService?.chessBoard

    private var recorder: ScreenRecorderService? = null
    private var serviceConnection: ServiceConnection? = null
    private lateinit var modelManager: NcnnModelManager
    private var textToSpeech: TextToSpeech? = null
    private lateinit var startButton: Button

    // Board geometry (centres of the outer files and ranks on screen), the user's colour, and the
    // count of moves accepted since the starting position.
    private data class Grid(val left: Float, val top: Float, val cellWidth: Float, val cellHeight: Float)
    /**
     * Null until detectInitialPosition accepts a starting position; until then
     * updateStateWithPieces ignores frames.
     */
    private var grid: Grid? = null
    private var userColor = ChessColor.WHITE
    private var moveCount = 0
    /**
     * Counts full moves from one: moveCount 0 or 1 gives 1, and moveCount 3 gives 2.
     */
    private val moveNumber: Int
        get() = moveCount / 2 + 1

    // The engine process, and how many bestmove replies still answer stopped searches.
    private var engineInput: BufferedWriter? = null
    private var searching = false
    private var staleBestMoves = 0
    /**
     * Kept so that stop can cancel a book query that is still running.
     */
    private var bookQuery: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dropBookStep = Settings.getDropBookStep(this)
        // The model is loaded once here and reused for every frame in onFrameAvailable.
        modelManager = NcnnModelManager(this)
        modelManager.initializeModel(MODEL_PATH)
        textToSpeech = TextToSpeech(this, null)
        setupUI()
    }

    override fun onStop() {
        super.onStop()
        // Reaches MoreSettingsActivity when it is the screen that replaced this one.
        MoreSettingsActivity.setCallback(DropStepsListener(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The search is stopped before quit is sent; runCatching ignores write failures if the
        // engine process is already gone.
        stopCapture()
        stop()
        engineInput?.runCatching { write("quit\n"); flush() }
        textToSpeech?.shutdown()
    }

    private fun setupUI() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 60, 60, 60)
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 26f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, 40)
        })
        startButton = Button(this).apply {
            text = "启动"
            textSize = 18f
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // The same button starts capture when no service is bound and stops it otherwise;
            // stopCapture and onServiceConnected switch its label.
            setOnClickListener { if (recorder == null) requestCapture() else stopCapture() }
        }
        root.addView(startButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val rowParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, 20, 0, 0) }
        val styles = listOf("棋盘", "仅文字")
        // Thinking time offers 1 to 10 seconds, and each menu item's id is its number of seconds.
        root.addView(createSettingRow(SettingItem(android.R.drawable.ic_menu_recent_history, "思考时间", "${Settings.getThinkingTime(this)}秒",
            Color.parseColor("#E3F2FD"), Color.parseColor("#1976D2"))) { item, subtitle ->
            PopupMenu(this, subtitle).apply {
                (1..10).forEach { menu.add(0, it, 0, "${it}秒") }
                setOnMenuItemClickListener { menuItem ->
                    Settings.setThinkingTime(this@MainActivity, menuItem.itemId)
                    item.subtitle = "${menuItem.itemId}秒"
                    subtitle.text = item.subtitle
                    true
                }
                gravity = Gravity.END
            }.show()
        }, rowParams)
        root.addView(createSettingRow(SettingItem(android.R.drawable.ic_lock_silent_mode_off, "语音提示", if (Settings.getVoiceTipOn(this)) "开" else "关",
            Color.parseColor("#FFF3E0"), Color.parseColor("#EF6C00"))) { item, subtitle ->
            Settings.setVoiceTipOn(this, !Settings.getVoiceTipOn(this))
            item.subtitle = if (Settings.getVoiceTipOn(this)) "开" else "关"
            subtitle.text = item.subtitle
        }, rowParams)
        // styles is indexed by the stored style, so that value must stay 0 or 1; the toggle below
        // only flips between them.
        root.addView(createSettingRow(SettingItem(android.R.drawable.ic_menu_gallery, "悬浮窗样式", styles[Settings.getFloatingStyle(this)],
            Color.parseColor("#E8F5E9"), Color.parseColor("#388E3C"))) { item, subtitle ->
            // 0 shows the board in the floating window, 1 only its text.
            Settings.setFloatingStyle(this, 1 - Settings.getFloatingStyle(this))
            item.subtitle = styles[Settings.getFloatingStyle(this)]
            subtitle.text = item.subtitle
        }, rowParams)
        root.addView(createSettingRow(SettingItem(android.R.drawable.ic_menu_preferences, "更多设置", "",
            Color.parseColor("#F3E5F5"), Color.parseColor("#7B1FA2"))) { _, _ ->
            startActivity(Intent(this, MoreSettingsActivity::class.java))
        }, rowParams)
        root.addView(createSettingRow(SettingItem(android.R.drawable.ic_menu_help, "使用说明", "",
            Color.parseColor("#ECEFF1"), Color.parseColor("#455A64"))) { _, _ ->
            startActivity(Intent(this, UsageNoticeActivity::class.java))
        }, rowParams)
        // A ScrollView accepts a single child, so the whole screen lives in root.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * One setting row in the list_item layout; onClick gets the item and the row's subtitle view.
     */
    private fun createSettingRow(item: SettingItem, onClick: (SettingItem, TextView) -> Unit): View {
        val row = View.inflate(this, R.layout.list_item, null)
        row.setBackgroundColor(Color.parseColor("#f5f5f5"))
        row.findViewById<ImageView>(R.id.item_icon).apply {
            setImageResource(item.icon)
            setBackgroundColor(item.backgroundColor)
            setColorFilter(item.iconTint)
        }
        row.findViewById<TextView>(R.id.item_title).text = item.title
        val subtitle = row.findViewById<TextView>(R.id.item_subtitle)
        subtitle.text = item.subtitle
        row.setOnClickListener { onClick(item, subtitle) }
        return row
    }

    private fun requestCapture() {
        // The overlay permission comes first; when it is granted later, onActivityResult calls
        // this method again.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, REQUEST_OVERLAY)
            return
        }
        val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The permission itself is rechecked instead of the result code; if it is still missing,
        // nothing further happens.
        if (requestCode == REQUEST_OVERLAY && android.provider.Settings.canDrawOverlays(this)) {
            requestCapture()
        } else if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // The activity is registered for frame and button callbacks before recording
                    // starts with the granted projection data.
                    recorder = (binder as ScreenRecorderService.LocalBinder).getService().apply {
                        setCallback(this@MainActivity)
                        floatingWindowService?.setCallback(this@MainActivity)
                        startRecording(resultCode, data)
                    }
                    startButton.text = "停止"
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    // Only the reference is dropped here; serviceConnection stays set until
                    // stopCapture unbinds it.
                    recorder = null
                }
            }
            // Kept so that stopCapture can unbind the same connection.
            serviceConnection = connection
            bindService(Intent(this, ScreenRecorderService::class.java), connection, BIND_AUTO_CREATE)
        }
    }

    private fun stopCapture() {
        recorder?.stopRecording()
        serviceConnection?.let { unbindService(it) }
        serviceConnection = null
        recorder = null
        startButton.text = "启动"
    }

    override fun onFrameAvailable(bitmap: Bitmap) {
        // Crops the frame to screenWidth × screenHeight before it is converted into the model's
        // NCHW input.
        val frame = Bitmap.createBitmap(bitmap, 0, 0, screenWidth.toInt(), screenHeight.toInt())
        val data = modelManager.convertToNCHWFormat(frame)
        // The shape is batch 1, 3 colour channels, then the frame's height and width; a null
        // result drops the frame.
        val detected = modelManager.runInference(data, intArrayOf(1, 3, frame.height, frame.width)) ?: return
        val pieces = ArrayList(detected.map {
            val type = PieceType.fromInt(it.classIndex) ?: PieceType.UNKNOW
            // The colour comes from the parity of the type value: even values give
            // ChessColor.fromInt(1) and odd ones fromInt(0).
            val color = if (type == PieceType.UNKNOW) ChessColor.UNKNOW else ChessColor.fromInt(1 - type.value % 2)!!
            val box = it.getBoundingBox()
            Piece(type, color, box = RectF(box[0], box[1], box[2], box[3]), confidence = it.confidence)
        })
        PieceDetectAction(this, pieces)()
    }

    override fun onRetryButtonClick() {
        // Runs off the main thread, because the retry action may do blocking work.
        thread { RetryButtonAction(this)() }
    }

    fun updateDesc(desc: String) {
        recorder?.floatingWindowService?.updateDesc(desc)
    }

    /**
     * Gives each piece its screen square (row × 8 + column) from the board geometry, and its side.
     */
    private fun placeOnGrid(pieces: List<Piece>, grid: Grid) {
        pieces.forEach {
            // Example: left 34, cellWidth 36, centre x 106 gives (106 − 34) / 36 = 2.0, so column
            // 2. Pieces outside the board are clamped to column 0 or 7.
            val col = ((it.box.centerX() - grid.left) / grid.cellWidth).roundToInt().coerceIn(0, 7)
            val row = ((it.box.centerY() - grid.top) / grid.cellHeight).roundToInt().coerceIn(0, 7)
            it.gridIndex = row * 8 + col
            // Rows 0–3, the top half of the screen, are the upper side.
            it.side = if (row < 4) Side.UPPER else Side.LOWER
        }
    }

    /**
     * Sorting by type and then by square gives one order per layout, so sameLayout can compare two
     * lists element by element.
     */
    private fun ordered(pieces: List<Piece>) = ArrayList(pieces.sortedWith(PieceTypeComparator().thenBy { it.gridIndex }))

    /**
     * Layouts with different piece counts never match, and the confidence and exact boxes are
     * ignored.
     */
    private fun sameLayout(a: List<Piece>, b: List<Piece>) =
        a.map { it.type to it.gridIndex } == b.map { it.type to it.gridIndex }

    fun detectInitialPosition(pieces: ArrayList<Piece>) {
        // Only a frame with all 32 pieces can be a starting position.
        if (pieces.size != 32) return
        // The outermost pieces stand on the outer files and ranks of the starting position.
        val left = pieces.minWith(PieceLeftComparator()).box.centerX()
        val top = pieces.minWith(PieceTopComparator()).box.centerY()
        // The outer centres are seven cells apart. Example: leftmost centre 34 and rightmost 286
        // give a cell width of (286 − 34) / 7 = 36.
        val seen = Grid(left, top, (pieces.maxWith(PieceLeftComparator()).box.centerX() - left) / 7,
            (pieces.maxWith(PieceTopComparator()).box.centerY() - top) / 7)
        // A zero or negative span would make placeOnGrid divide by zero or flip the board.
        if (seen.cellWidth <= 0f || seen.cellHeight <= 0f) return
        placeOnGrid(pieces, seen)
        // The user is taken to play the colour found in the lower half of the screen.
        val lowerColor = pieces.first { it.side == Side.LOWER }.chessColor
        val layout = ordered(pieces)
        // Seeing the starting position again while it is already the baseline does not restart
        // tracking.
        if (placement(layout, lowerColor) != START_PLACEMENT || sameLayout(layout, prevPieces)) return
        grid = seen
        userColor = lowerColor
        moveCount = 0
        prevPieces = layout
        statePieces = layout
        state = BoardState.State0
        // White moves first, so the engine is asked at once only when the user has White.
        shouldCallEngine = userColor == ChessColor.WHITE
        showLayout()
    }

    fun updateStateWithPieces(pieces: ArrayList<Piece>) {
        // Nothing is followed before a starting position has given the board's geometry.
        placeOnGrid(pieces, grid ?: return)
        val layout = ordered(pieces)
        // A changed layout must repeat: a new layout goes to State1, the same layout in the next
        // frames goes to State2 and then State3, where it is accepted. Returning to the baseline
        // resets to State0, and any other layout starts again at State1.
        state = when {
            sameLayout(layout, prevPieces) -> BoardState.State0
            state != BoardState.State0 && sameLayout(layout, statePieces) ->
                BoardState.values()[minOf(state.ordinal + 1, BoardState.values().size - 1)]
            else -> BoardState.State1
        }
        // Kept so that the next frame can be compared with this one.
        statePieces = layout
        if (state == BoardState.values().last()) {
            // An accepted but impossible layout is reported and not taken as the baseline, so the
            // state stays at State3 until the frames change.
            if (checkSituation(layout) != SituationFlag.FlagOK) {
                runOnUiThread { updateDesc("Recognition error") }
            } else {
                // The colour of the pieces that arrived on new squares made the move.
                val mover = layout.firstOrNull { piece -> prevPieces.none { it.type == piece.type && it.gridIndex == piece.gridIndex } }?.chessColor
                // Counts moves by both sides; moveNumber halves it.
                moveCount++
                prevPieces = layout
                state = BoardState.State0
                // Only a move by the opponent makes it the user's turn; the user's own move does
                // not call the engine.
                if (mover != null && mover != userColor) shouldCallEngine = true
                showLayout()
            }
        }
        // Copied before posting, so the UI thread shows this frame's state even if later frames
        // change it.
        val shown = state.ordinal
        runOnUiThread { recorder?.floatingWindowService?.updateState(shown) }
        // When a search is still running, shouldCallEngine stays set and is tried again on a later
        // State0 frame.
        if (state == BoardState.State0 && shouldCallEngine && !calculating) {
            shouldCallEngine = false
            callEngineWithPieces(statePieces)
        }
    }

    /**
     * Draws the accepted layout on the floating board, each piece a CardView on its screen square.
     */
    private fun showLayout() {
        // A snapshot, so that the UI thread draws the baseline as it was when this was called.
        val pieces = ArrayList(prevPieces)
        runOnUiThread {
            val board = chessBoard ?: return@runOnUiThread
            board.removeAllTextViews()
            // The cell size in dp: a 288 px wide board at density 2 gives 288 / 8 / 2 = 18.
            val sizedp = (board.width / 8 / resources.displayMetrics.density).toInt()
            pieces.forEach { piece ->
                val white = piece.chessColor == ChessColor.WHITE
                val card = CardView(this).apply {
                    setCardBackgroundColor(if (white) Color.WHITE else Color.BLACK)
                    addView(TextView(context).apply {
                        text = piece.getName()
                        gravity = Gravity.CENTER
                        textSize = 9f
                        setTextColor(if (white) Color.BLACK else Color.WHITE)
                    })
                }
                board.addPiece(card, piece.gridPoint().x, piece.gridPoint().y, sizedp)
            }
        }
    }

    /**
     * Checks run in this order and the first one that fails decides the flag; the rows used are
     * screen rows.
     */
    fun checkSituation(pieces: ArrayList<Piece>): SituationFlag {
        return when {
            pieces.any { it.type == PieceType.UNKNOW } -> SituationFlag.FlagUnknownPiece
            pieces.count { it.type == PieceType.W_KING } != 1 || pieces.count { it.type == PieceType.B_KING } != 1 -> SituationFlag.FlagKingCount
            pieces.distinctBy { it.gridIndex }.size != pieces.size -> SituationFlag.FlagSameSquare
            // Screen rows 0 and 7 are the back ranks for either colour, so a pawn there is
            // refused.
            pieces.any { (it.type == PieceType.W_PAWN || it.type == PieceType.B_PAWN) && it.gridIndex / 8 in listOf(0, 7) } -> SituationFlag.FlagPawnOnEdge
            else -> SituationFlag.FlagOK
        }
    }

    // Square index in White's view (0 = a8, 63 = h1) of a screen square, and back: the board is
    // turned when the user has Black.
    private fun boardIndex(gridIndex: Int, color: ChessColor = userColor) = if (color == ChessColor.BLACK) 63 - gridIndex else gridIndex

    /**
     * Example: "e2" gives (8 − 2) × 8 + 4 = 52; that is the screen square for White, and 63 − 52 =
     * 11 when the user has Black.
     */
    private fun gridIndexOf(square: String) = boardIndex((8 - (square[1] - '0')) * 8 + (square[0] - 'a'))

    private fun placement(pieces: List<Piece>, color: ChessColor): String {
        val board = arrayOfNulls<Piece>(64)
        // Squares are written in White's view of the board, with the side colour passed in.
        pieces.forEach { board[boardIndex(it.gridIndex, color)] = it }
        return (0 until 8).joinToString("/") { rank ->
            board.slice(rank * 8 until rank * 8 + 8).joinToString("") { it?.let(PieceToFenText) ?: "1" }
                .replace(Regex("1+")) { it.value.length.toString() }
        }
    }

    internal fun fen(pieces: List<Piece>): String {
        val text = placement(pieces, userColor)
        val codes = pieces.associate { boardIndex(it.gridIndex) to fenWithPiecesCode(it) }
        // Castling rights are taken from king and rook on their home squares: 60 and 4 are e1 and
        // e8, 63, 56, 7 and 0 are h1, a1, h8 and a8. With none of them present, "-" is used.
        val castling = listOf("K" to 63, "Q" to 56, "k" to 7, "q" to 0).filter { (right, rook) ->
            val white = right[0].isUpperCase()
            codes[if (white) 60 else 4] == (if (white) "K" else "k") && codes[rook] == (if (white) "R" else "r")
        }.joinToString("") { it.first }.ifEmpty { "-" }
        // The engine is asked only for the user's move, so the side to move is always the user's
        // colour.
        val toMove = if (userColor == ChessColor.WHITE) "w" else "b"
        // There is no en passant square, and the halfmove clock is always 0.
        return "$text $toMove $castling - 0 $moveNumber"
    }

    /**
     * Asks the opening book within dropBookStep rounds, else the engine; the answer reaches
     * showMove.
     */
    fun callEngineWithPieces(pieces: ArrayList<Piece>) {
        calculating = true
        val fen = fen(pieces)
        // Example: with dropBookStep 10, moveCount 19 gives move 10 and the book is asked, while
        // moveCount 20 gives move 11 and the engine is asked.
        val useBook = moveNumber <= dropBookStep
        bookQuery = CoroutineScope(Dispatchers.IO).launch {
            val move = if (useBook) queryBook(fen) else null
            // If stop cancelled the job during the book query, neither a move is shown nor a
            // search is started.
            ensureActive()
            // A book miss or a failed query falls back to the engine.
            if (move != null) showMove(move) else search(fen)
        }
    }

    private suspend fun queryBook(fen: String): String? {
        val bookUrl = Settings.getBookUrl(this)
        // A new client is built on every query, so a changed book address takes effect at once.
        val service = Retrofit.Builder()
            .baseUrl(bookUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(ChessDBService::class.java)
        val reply = try {
            service.queryMove("$bookUrl/cdb.php?action=querybest&board=${Uri.encode(fen)}")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        // Only a reply such as "move:e2e4" yields a move, here "e2e4"; any other reply gives null.
        return reply.trim().takeIf { it.startsWith("move:") }?.removePrefix("move:")
    }

    private fun search(fen: String) {
        // Locked together with onEngineOutput and stop, which run on other threads and read
        // searching.
        synchronized(this) {
            // The engine process starts on the first search and is reused for every later one.
            val input = engineInput ?: startEngine()
            // UCI commands: the position, then a search of fixed length. Example: a thinking time
            // of 3 seconds gives movetime 3000.
            input.write("position fen $fen\ngo movetime ${Settings.getThinkingTime(this) * 1000}\n")
            input.flush()
            searching = true
        }
    }

    private fun startEngine(): BufferedWriter {
        // Engine errors are merged into standard output, so they reach onEngineOutput too, which
        // ignores them.
        val process = ProcessBuilder(File(applicationInfo.nativeLibraryDir, "libstockfish.so").path)
            .redirectErrorStream(true)
            .start()
        thread {
            // The reader thread runs until the process closes its output and forwards every line.
            process.inputStream.bufferedReader().forEachLine { onEngineOutput(it) }
        }
        return process.outputStream.bufferedWriter().also { engineInput = it }
    }

    override fun onEngineOutput(output: String) {
        // Only the final bestmove line of a search matters; info lines are ignored.
        if (!output.startsWith("bestmove")) return
        synchronized(this) {
            // A bestmove that answers a stopped search is not shown.
            if (staleBestMoves > 0) {
                staleBestMoves--
                return
            }
            searching = false
        }
        // The move is the second word: "bestmove e2e4 ponder e7e5" gives "e2e4", and a missing
        // word gives "", which showMove refuses.
        showMove(output.split(" ").getOrElse(1) { "" })
    }

    private fun showMove(move: String) {
        // Cleared even for an unusable move, so the next turn can call the engine again.
        calculating = false
        // Accepts four-character moves and promotions such as "e7e8q"; "(none)" and "" are
        // refused.
        if (!Regex("[a-h][1-8][a-h][1-8][qrbn]?").matches(move)) return
        val from = gridIndexOf(move.substring(0, 2))
        val to = gridIndexOf(move.substring(2, 4))
        // The name comes from the latest frame's piece on the source square; without one, only the
        // squares are shown.
        val name = statePieces.firstOrNull { it.gridIndex == from }?.getFullName() ?: ""
        val desc = "$name ${move.substring(0, 2)}-${move.substring(2, 4)}".trim()
        runOnUiThread {
            chessBoard?.clearArrows()
            chessBoard?.addLine(from, to, Side.LOWER)
            updateDesc(desc)
            if (Settings.getVoiceTipOn(this)) {
                // QUEUE_FLUSH cuts off any advice that is still being spoken.
                textToSpeech?.speak(desc, TextToSpeech.QUEUE_FLUSH, null, "move")
            }
        }
    }

    /**
     * Stops the running book query or engine search; neither answer is shown.
     */
    fun stop() {
        // A cancelled book query never reaches showMove or search, because ensureActive stops it
        // first.
        bookQuery?.cancel()
        synchronized(this) {
            // A stop is sent only while a search is running, so every increase is matched by one
            // bestmove reply.
            if (searching) {
                staleBestMoves++
                searching = false
                engineInput?.runCatching { write("stop\n"); flush() }
            }
        }
        // Cleared so that the next accepted layout can start a new query.
        calculating = false
    }
}
