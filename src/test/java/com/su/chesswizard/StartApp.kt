/*
 * One Host serves the whole game and is closed by use, even when a step throws. For each ply the
 * placement is put on the screen and the loop waits until MainActivity has taken it, then prints
 * the window's text, the arrows as square names and the last spoken text.
 */
package com.su.chesswizard

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start command (README): the app as a user runs it on Robolectric. The stand-in server runs,
 * MainActivity opens, start is tapped and both permission dialogs are answered, then a short game
 * is played on the phone's screen (White below, the user's side); after each move it prints what
 * the floating window shows. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Each placement is only the FEN's first field, laid out as on screen with White below; the
     * move names are just labels to print.
     */
    private val game = listOf(
        "start" to "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR",
        "1. e4" to "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR",
        "1... e5" to "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR",
        "2. Nf3" to "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R",
        "2... Nc6" to "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R",
        "3. Bb5" to "r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R",
        "3... a6" to "r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R",
    )

    @Test
    fun play() {
        println("stand-in server at ${StubServerProcess.url}")
        Host().use { host ->
            host.start()
            println("floating window shown: ${host.floatingView != null}")
            game.forEachIndexed { ply, (move, placement) ->
                val before = host.description
                host.showScreen(placement)
                // The waitFor result is ignored, so a ply that times out still prints its line.
                host.waitFor { host.activity.fen(host.activity.prevPieces).startsWith("$placement ") }
                // After the opponent's move (and at the start) the user is to move: wait for the tip.
                if (ply % 2 == 0) host.waitFor(30) { host.description != before && !host.activity.calculating }
                val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }
                val arrows = host.arrows.joinToString { (from, to) -> square(from) + "->" + square(to) }
                println("$move: window says \"${host.description}\", arrow $arrows, spoken \"${spoken ?: ""}\"")
            }
        }
    }

    /**
     * Turns a screen index into a square name with White below: 52 gives 'a' + 4 = e and 8 − 6 =
     * 2, so "e2".
     */
    private fun square(screen: Int) = "${'a' + screen % 8}${8 - screen / 8}"
}
