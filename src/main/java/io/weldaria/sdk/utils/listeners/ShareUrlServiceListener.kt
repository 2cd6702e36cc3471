package io.weldaria.sdk.utils.listeners

/**
 * Hears the URL sharing service start, answer each reader exchange and stop.
 */
interface ShareUrlServiceListener {
    fun onCreated()
    fun onProcessed(success: Boolean)
    fun onDestroyed()
}
