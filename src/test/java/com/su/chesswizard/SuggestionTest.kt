/*
 * Tests cover where a suggestion comes from and how it is shown: the book within the drop-book
 * step, the engine for a position the book lacks or when the step is 0, speech only with voice on,
 * and a retry on a bad layout that ends a running search. StubServerProcess.requests records the
 * app's requests, so counting them before and after proves whether the book was asked. spoken
 * reads the last TextToSpeech instance's list.
 */
package com.su.chesswizard

import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.Button
import com.su.chesswizard.tools.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SuggestionTest {
    private val host = Host()

    @After
    fun tearDown() = host.close()

    private val spoken get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Requests are recorded with their encoded query, so the FEN is encoded the same way to match.
     */
    private fun asked(fen: String) = StubServerProcess.requests.any { it.contains("board=" + Uri.encode(fen)) }

    @Test
    fun bookMoveIsShownWithinDropBookStep() {
        host.start()
        host.showScreen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
        assertTrue(host.waitFor { host.description == "Pawn e2-e4" })
        assertTrue(asked("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"))
        // e2 is screen row 6, column 4 (6 × 8 + 4 = 52), and e4 is row 4, column 4 (36).
        assertEquals(listOf(52 to 36), host.arrows)
        assertEquals(listOf("Pawn e2-e4"), spoken)
    }

    @Test
    fun positionTheBookDoesNotKnowGoesToTheEngine() {
        host.start()
        host.showScreen("RNBKQBNR/PPPPPPPP/8/8/8/8/pppppppp/rnbkqbnr")
        assertTrue(host.waitFor { host.activity.fen(host.activity.prevPieces).contains(" b ") })
        // Turned over, screen 12 → 51 is d2 and screen 28 → 35 is d4. The book has no answer here,
        // so any move in the "Piece a1-b2" form passes.
        host.showScreen("RNBKQBNR/PPPP1PPP/8/4P3/8/8/pppppppp/rnbkqbnr")
        assertTrue(host.waitFor { asked("rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b KQkq - 0 1") })
        assertTrue(host.waitFor { host.arrows.size == 1 && !host.activity.calculating })
        assertTrue(host.description.matches(Regex("\\w+ [a-h][1-8]-[a-h][1-8]")))
    }

    @Test
    fun engineMoveIsDrawnAndSpokenOnlyWithVoiceOn() {
        Settings.setDropBookStep(host.app, 0)
        Settings.setVoiceTipOn(host.app, false)
        // The count is taken before start; the equality below shows that step 0 sends no book
        // request.
        val requests = StubServerProcess.requests.size
        host.start()
        host.showScreen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
        assertTrue(host.waitFor { host.arrows.size == 1 && !host.activity.calculating })
        // Every legal first move for White goes from rank 1 or 2 to rank 3 or 4, whether it is a
        // knight or a pawn.
        assertTrue(host.description.matches(Regex("\\w+ [a-h][12]-[a-h][34]")))
        assertTrue(spoken.isEmpty())
        assertEquals(requests, StubServerProcess.requests.size)

        // Retry on a good layout asks again; now the answer is spoken.
        Settings.setVoiceTipOn(host.app, true)
        // button1 asks again on a good layout; with voice now on, exactly one line is spoken,
        // matching the description.
        host.floatingView!!.findViewById<Button>(R.id.button1).performClick()
        assertTrue(host.waitFor { spoken.size == 1 })
        assertEquals(host.description, spoken[0])
        assertEquals(1, host.arrows.size)
    }

    @Test
    fun retryOnBadLayoutStopsTheSearchAndShowsRecognitionError() {
        Settings.setDropBookStep(host.app, 0)
        // A 3-second think keeps the search running when the bad layout arrives.
        Settings.setThinkingTime(host.app, 3)
        host.start()
        host.showScreen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
        assertTrue(host.waitFor { host.activity.calculating })
        host.showScreen("rnbqkbnr/pppppppp/8/8/4K3/8/PPPPPPPP/RNBQKBNR")
        // The 32 pieces plus the extra king make 33, so the bad layout has been read.
        assertTrue(host.waitFor { host.activity.statePieces.size == 33 })
        val requests = StubServerProcess.requests.size
        host.floatingView!!.findViewById<Button>(R.id.button1).performClick()
        assertTrue(host.waitFor { host.description == "Recognition error" })
        // The stopped search's bestmove never shows, and nobody else is asked.
        Thread.sleep(4000)
        host.idle()
        assertEquals("Recognition error", host.description)
        assertTrue(host.arrows.isEmpty())
        assertFalse(host.activity.calculating)
        assertEquals(requests, StubServerProcess.requests.size)
    }
}
