package com.su.chesswizard.ml

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

class NcnnModelManager(private val context: Context) {

    companion object {
        init {
            System.loadLibrary("ncnnmodel")
        }
    }

    private external fun loadModelJNI(assetManager: AssetManager, paramPath: String, binPath: String): Int
    private external fun runInferenceJNI(inputData: FloatArray, inputShape: IntArray): Array<ChessPiece>?
    private external fun destroyModelJNI()

    fun initializeModel(modelPath: String): Boolean {
        return try {
            val paramPath = "$modelPath.param"
            val binPath = "$modelPath.bin"

            val result = loadModelJNI(context.assets, paramPath, binPath)

            if (result != 0) {
                println("Failed to load NCNN model via JNI: $modelPath, error code: $result")
                false
            } else {
                println("NCNN model loaded successfully via JNI: $modelPath")
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun runInference(inputData: FloatArray, inputShape: IntArray): Array<ChessPiece>? {
        return try {
            runInferenceJNI(inputData, inputShape)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun convertToNCHWFormat(bitmap: Bitmap): FloatArray {
        val width = bitmap.width
        val height = bitmap.height
        val channels = 3

        val nchwArray = FloatArray(channels * height * width)

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]

                val r = ((pixel shr 16) and 0xFF) / 255.0f
                val g = ((pixel shr 8) and 0xFF) / 255.0f
                val b = (pixel and 0xFF) / 255.0f

                // Planar layout: all R values, then all G, then all B
                val index = y * width + x
                nchwArray[index] = r
                nchwArray[width * height + index] = g
                nchwArray[2 * width * height + index] = b
            }
        }

        return nchwArray
    }

    fun close() {
        try {
            destroyModelJNI()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
