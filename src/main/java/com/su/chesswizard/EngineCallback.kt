/*
 * Callback interface that delivers engine output to a listener as text.
 */
package com.su.chesswizard

interface EngineCallback {
    fun onEngineOutput(output: String)
}
