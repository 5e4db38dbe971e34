/*
 * Orders pieces by the numeric value of their type, from lowest to highest.
 */
package com.su.chesswizard

import com.su.chesswizard.views.Piece

import kotlin.comparisons.compareValues

class PieceTypeComparator : Comparator<Piece> {
    override fun compare(o1: Piece, o2: Piece): Int {
        return compareValues(o1.type.value, o2.type.value)
    }
}
