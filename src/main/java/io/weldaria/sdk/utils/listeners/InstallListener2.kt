/*
 * Hears an installation start, then either fail with its reason or complete.
 */
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.InstallationFailure

interface InstallListener2 {
    fun onInstallStarted()
    fun onInstallFailed(installationError: InstallationFailure)
    fun onInstallCompleted()
}
