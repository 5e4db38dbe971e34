/*
 * Two board sides with codes 0 for upper and 1 for lower. Piece uses the lower side by default.
 */
package com.su.chesswizard.views

enum class Side(val value: Int) {
    UPPER(0),
    LOWER(1)
}
