/*
 * Clears the calculating flag, calls stop, then checks statePieces. If the check fails, it shows
 * "Recognition error" and clears the arrows on the UI thread. Otherwise it returns to State0,
 * makes statePieces the previous position and calls the engine directly.
 */
package com.su.chesswizard

internal class RetryButtonAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.calculating = false
        activity.stop()
        if (activity.checkSituation(activity.statePieces) != MainActivity.SituationFlag.FlagOK) {
            activity.runOnUiThread {
                activity.updateDesc("Recognition error")
                activity.chessBoard?.clearArrows()
            }
        } else {
            activity.state = MainActivity.BoardState.State0
            activity.prevPieces = activity.statePieces
            activity.shouldCallEngine = false
            activity.callEngineWithPieces(activity.statePieces)
        }
    }
}
