/*
 * Supplies the locale and plugin name, decides whether installing is required, and awaits the
 * result.
 */
package io.weldaria.sdk.utils.listeners

import java.util.Locale

interface InstallListener {
    val locale: Locale
    val paymentPluginName: String
    fun isMustInstall(): Boolean
    suspend fun onInstallCompleted(isInstalled: Boolean)
}
