/*
 * Holds one piece's type, color, side, square index, bounding box, confidence and optional view.
 * Two lookup tables shared by all instances map its type to a one-letter name or a full English
 * name. The same name is used for both colors.
 */
package com.su.chesswizard.views

import android.graphics.Point
import android.graphics.RectF
import android.widget.TextView

class Piece(
    var type: PieceType = PieceType.UNKNOW,
    var chessColor: ChessColor = ChessColor.WHITE,
    var side : Side = Side.LOWER,

    var gridIndex: Int = -1,
    var box: RectF = RectF(0f, 0f, 0f, 0f),
    var confidence: Float = 0f,
    var pieceView: TextView? = null,

    var live :Boolean = true
) {

    /**
     * UNKNOW is not in the map, so it gives an empty string.
     */
    fun getName(): String {
        return pieceNames[type] ?: ""
    }

    /**
     * Also gives an empty string for UNKNOW.
     */
    fun getFullName(): String {
        return pieceFullNames[type] ?: ""
    }

    /**
     * Turns a row-major index into (column, row); for example, 19 gives (3, 2). The default -1
     * gives (-1, 0), because Kotlin's % and / round toward zero.
     */
    fun gridPoint(): Point {
        return Point(gridIndex % 8, gridIndex / 8)
    }

    private companion object {
        private val pieceNames = mapOf(
            PieceType.B_ROOK to "R",
            PieceType.W_ROOK to "R",
            PieceType.B_KNIGHT to "N",
            PieceType.W_KNIGHT to "N",
            PieceType.B_QUEEN to "Q",
            PieceType.W_QUEEN to "Q",
            PieceType.B_BISHOP to "B",
            PieceType.W_BISHOP to "B",
            PieceType.B_PAWN to "P",
            PieceType.W_PAWN to "P",
            PieceType.B_KING to "K",
            PieceType.W_KING to "K"
        )

        private val pieceFullNames = mapOf(
            PieceType.B_ROOK to "Rook",
            PieceType.W_ROOK to "Rook",
            PieceType.B_KNIGHT to "Knight",
            PieceType.W_KNIGHT to "Knight",
            PieceType.B_QUEEN to "Queen",
            PieceType.W_QUEEN to "Queen",
            PieceType.B_BISHOP to "Bishop",
            PieceType.W_BISHOP to "Bishop",
            PieceType.B_PAWN to "Pawn",
            PieceType.W_PAWN to "Pawn",
            PieceType.B_KING to "King",
            PieceType.W_KING to "King"
        )
    }
}
