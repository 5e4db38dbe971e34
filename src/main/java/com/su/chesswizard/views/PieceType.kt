/*
 * Piece kinds where black pieces have even codes and white pieces odd codes, from 0 to 11, with -1
 * for unknown. fromInt returns null for any other value.
 */
package com.su.chesswizard.views

enum class PieceType(val value: Int) {
    UNKNOW(-1),
    B_ROOK(0), W_ROOK(1),
    B_KNIGHT(2), W_KNIGHT(3),
    B_BISHOP(4), W_BISHOP(5),
    B_QUEEN(6), W_QUEEN(7),
    B_KING(8), W_KING(9),
    B_PAWN(10), W_PAWN(11);

    companion object {
        fun fromInt(value: Int) = values().firstOrNull { it.value == value }
    }
}
