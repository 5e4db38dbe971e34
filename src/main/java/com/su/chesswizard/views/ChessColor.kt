/*
 * Color codes, where fromInt maps an int back to its constant or returns null when no constant
 * matches.
 */
package com.su.chesswizard.views

enum class ChessColor(val value: Int) {
    UNKNOW(-1),
    WHITE(0),
    BLACK(1);

    companion object {
        fun fromInt(value: Int) = values().firstOrNull { it.value == value }
    }
}
