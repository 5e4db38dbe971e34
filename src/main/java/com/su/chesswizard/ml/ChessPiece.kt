package com.su.chesswizard.ml

class ChessPiece(
    val classIndex: Int,
    val confidence: Float,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val score: Float
) {
    fun getBoundingBox(): FloatArray {
        return floatArrayOf(
            x - width / 2,
            y - height / 2,
            x + width / 2,
            y + height / 2
        )
    }
}
