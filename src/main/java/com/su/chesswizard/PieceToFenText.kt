/*
 * Wraps fenWithPiecesCode as a function object from Piece to CharSequence.
 */
package com.su.chesswizard

import com.su.chesswizard.views.Piece

internal object PieceToFenText : (Piece) -> CharSequence {
    override fun invoke(piece: Piece): CharSequence {
        return fenWithPiecesCode(piece)
    }
}
