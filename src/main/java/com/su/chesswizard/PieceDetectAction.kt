/*
 * Runs initial-position detection on the detected pieces, then updates the activity's state with
 * that same list.
 */
package com.su.chesswizard

import com.su.chesswizard.views.Piece

internal class PieceDetectAction(
    private val activity: MainActivity,
    private val detectedPieces: ArrayList<Piece>
) : () -> Unit {
    override fun invoke() {
        activity.detectInitialPosition(detectedPieces)
        activity.updateStateWithPieces(detectedPieces)
    }
}
