/*
 * Passes the drop-steps value from settings into MainActivity's dropBookStep field.
 */
package com.su.chesswizard

internal class DropStepsListener(
    private val activity: MainActivity
) : MoreSettingsCallback {
    override fun onDropStepsChanged(steps: Int) {
        activity.dropBookStep = steps
    }
}
