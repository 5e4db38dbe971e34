/*
 * Orders pieces by the left edge of their boxes, smallest first.
 */
package com.su.chesswizard

import com.su.chesswizard.views.Piece

import kotlin.comparisons.compareValues

class PieceLeftComparator : Comparator<Piece> {
    override fun compare(o1: Piece, o2: Piece): Int {
        return compareValues(o1.box.left, o2.box.left)
    }
}
