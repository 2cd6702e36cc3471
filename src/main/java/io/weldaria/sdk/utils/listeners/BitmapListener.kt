package io.weldaria.sdk.utils.listeners

import android.graphics.Bitmap

/**
 * Receives the image of a receipt drawn by toImage.
 */
interface BitmapListener {
    fun onBitmapReady(bitmap: Bitmap)
}
