/*
 * Contract for reacting to a tap on the floating window's retry button.
 */
package com.su.chesswizard.service

interface FloatingButtonCallback {
    fun onRetryButtonClick()
}
