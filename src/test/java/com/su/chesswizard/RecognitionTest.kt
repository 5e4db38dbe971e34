package com.su.chesswizard

import com.su.chesswizard.tools.Settings
import com.su.chesswizard.views.ChessColor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val host = Host()

    @After
    fun tearDown() = host.close()

    @Test
    fun startingPositionWithWhiteBelow() {
        Settings.setDropBookStep(host.app, 0)
        host.start()
        host.showScreen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
        assertTrue(host.waitFor { host.activity.prevPieces.size == 32 })
        println(host.activity.fen(host.activity.prevPieces))
        assertTrue(host.waitFor { host.description.isNotEmpty() })
        println(host.description + " " + host.arrows)
    }
}
