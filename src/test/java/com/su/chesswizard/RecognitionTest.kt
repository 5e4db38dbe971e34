/*
 * Robolectric tests cover how MainActivity turns a board layout on the phone's screen into a
 * position. A new game is taken from the starting layout with either colour at the bottom. An
 * opponent's move is accepted only after the layout passes through the board states, and is then
 * looked up in the book. Impossible layouts are rejected with a flag. Host.showScreen takes a
 * layout written as a FEN placement, top screen row first, and the tests poll with waitFor until
 * fen(prevPieces) begins with the expected placement; checkSituation is also called directly on
 * hand-built piece lists.
 */
package com.su.chesswizard

import android.graphics.Color
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.su.chesswizard.tools.Settings
import com.su.chesswizard.views.ChessColor
import com.su.chesswizard.views.Piece
import com.su.chesswizard.views.PieceType
import com.su.chesswizard.views.StateIndicator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val host = Host()

    @After
    fun tearDown() = host.close()

    private val activity get() = host.activity

    /**
     * The trailing space makes the prefix cover the whole placement field, and lets a caller add
     * the side to move: "…RNBQKBNR b" must be followed by " ", so "…RNBQKBNR w" does not pass.
     */
    private fun accepted(placement: String) = host.waitFor { activity.fen(activity.prevPieces).startsWith("$placement ") }

    @Test
    fun newGameIsTakenFromTheStartingPositionEitherWayUp() {
        // With drop-book step 0 the start position goes straight to calculating.
        Settings.setDropBookStep(host.app, 0)
        host.start()
        host.showScreen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
        assertTrue(host.waitFor { activity.calculating })
        // The layout with White below is taken as is: White to move, all castling rights, halfmove
        // 0, move 1.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", activity.fen(activity.prevPieces))
        val board = host.service.floatingWindowService!!.chessBoard!!
        // The floating board draws each piece as a CardView child; the start position needs 32 of
        // them.
        fun cards() = (0 until board.childCount).map { board.getChildAt(it) }.filterIsInstance<CardView>()
        assertTrue(host.waitFor { cards().size == 32 })
        // Each piece is a circle: its corner radius is half its size.
        assertTrue(cards().all { it.radius > 0 && it.radius == it.layoutParams.width / 2f })

        // The user has Black: the FEN is turned to White's view, and nobody is asked.
        host.showScreen("RNBKQBNR/PPPPPPPP/8/8/8/8/pppppppp/rnbkqbnr")
        // The screen's top row "RNBKQBNR" read backwards is "RNBQKBNR", White's first rank, so the
        // whole layout is turned 180 degrees.
        assertTrue(accepted("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b"))
        assertFalse(activity.shouldCallEngine)
        // The floating board shows the kings as seen: the white one on the top row.
        val cell = board.width / 8
        assertTrue(host.waitFor {
            // Both kings are labelled "K"; only the card colour tells them apart.
            cards().filter { (it.getChildAt(0) as TextView).text == "K" }
                .map { Triple(it.left / cell, it.top / cell, it.cardBackgroundColor.defaultColor) }
                .toSet() == setOf(Triple(3, 0, Color.WHITE), Triple(3, 7, Color.BLACK))
        })
    }

    @Test
    fun opponentMoveIsAcceptedOnceItHoldsThenTheBookIsAsked() {
        host.start()
        host.showScreen("RNBKQBNR/PPPPPPPP/8/8/8/8/pppppppp/rnbkqbnr")
        assertTrue(accepted("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR"))
        // Screen square 11 empties and 27 gains the pawn (row 3 × 8 + column 3).
        host.showScreen("RNBKQBNR/PPP1PPPP/8/3P4/8/8/pppppppp/rnbkqbnr")
        // The floating window's dots show each state the changed layout passes through.
        val indicator = host.floatingView!!.findViewById<StateIndicator>(R.id.stateIndicator)
        val states = mutableSetOf<Int>()
        // eachTask records the indicator's state while waiting. Both State1 and State2 must appear
        // before the board settles at State0 with a piece on 27.
        assertTrue(host.waitFor(eachTask = { states.add(indicator.state) }) {
            activity.statePieces.any { it.gridIndex == 27 } && activity.state == MainActivity.BoardState.State0
        })
        assertTrue(states.containsAll(listOf(MainActivity.BoardState.State1.ordinal, MainActivity.BoardState.State2.ordinal)))
        // Turned over, screen 27 becomes 63 − 27 = 36, which is row 4, column 4: e4. Black is now
        // to move.
        val fen = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1"
        assertTrue(host.waitFor { StubServerProcess.requests.any { it.contains(android.net.Uri.encode(fen)) } })
        // The book's e7e5 for Black below: from screen square 51 to 35.
        assertTrue(host.waitFor { host.arrows == listOf(51 to 35) })
        assertEquals("Pawn e7-e5", host.description)
    }

    @Test
    fun badLayoutsGiveTheirFlag() {
        host.start()
        host.showScreen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
        assertTrue(accepted("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR"))
        // A second white king on screen square 36 is refused, and the earlier start placement
        // stays accepted.
        host.showScreen("rnbqkbnr/pppppppp/8/8/4K3/8/PPPPPPPP/RNBQKBNR")
        assertTrue(host.waitFor { host.description == "Recognition error" })
        assertTrue(accepted("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR"))

        // The colour follows the type's value, odd being white; the square is a screen index from
        // 0 at the top left to 63.
        fun layout(vararg pieces: Pair<PieceType, Int>) = ArrayList(pieces.map { (type, square) ->
            Piece(type, if (type.value % 2 == 1) ChessColor.WHITE else ChessColor.BLACK, gridIndex = square)
        })
        // These kings sit on e1 (60) and e8 (4) with White below.
        val kings = arrayOf(PieceType.W_KING to 60, PieceType.B_KING to 4)
        assertEquals(MainActivity.SituationFlag.FlagOK, activity.checkSituation(layout(*kings, PieceType.W_PAWN to 52)))
        assertEquals(MainActivity.SituationFlag.FlagKingCount, activity.checkSituation(layout(*kings, PieceType.W_KING to 36)))
        // Too many kings and too few give the same flag.
        assertEquals(MainActivity.SituationFlag.FlagKingCount, activity.checkSituation(layout(PieceType.W_KING to 60)))
        // Square 3 is on the top row and 63 on the bottom row; a pawn of either colour on either
        // edge row is flagged.
        assertEquals(MainActivity.SituationFlag.FlagPawnOnEdge, activity.checkSituation(layout(*kings, PieceType.W_PAWN to 3)))
        assertEquals(MainActivity.SituationFlag.FlagPawnOnEdge, activity.checkSituation(layout(*kings, PieceType.B_PAWN to 63)))
        // The rook shares square 60 with the white king.
        assertEquals(MainActivity.SituationFlag.FlagSameSquare, activity.checkSituation(layout(*kings, PieceType.W_ROOK to 60)))
        assertEquals(MainActivity.SituationFlag.FlagUnknownPiece, activity.checkSituation(layout(*kings, PieceType.UNKNOW to 20)))
    }
}
