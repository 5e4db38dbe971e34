/*
 * Callback that gives a listener the new count whenever the drop-steps setting changes.
 */
package com.su.chesswizard

interface MoreSettingsCallback {
    fun onDropStepsChanged(steps: Int)
}
