/*
 * Told whether the device is compatible, and given the failure when it is not.
 */
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.CompatibilityFailure

interface CompatibilityListener {
    fun onDeviceCompatible()
    fun onDeviceIncompatible(failure: CompatibilityFailure)
}
