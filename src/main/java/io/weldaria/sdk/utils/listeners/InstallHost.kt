/*
 * Lets installation code report completion and ask for the payment plugin's name.
 */
package io.weldaria.sdk.utils.listeners

interface InstallHost {
    fun markInstallCompleted(isCompleted: Boolean)
    fun paymentPluginName(): String
}
