/*
 * Turns a list of detected compatibility entries into exactly one listener callback each time
 * check runs.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.listeners.CompatibilityListener

class DeviceCompatibilityCheck(
    private val compatibilities: List<DeviceCompatibility>,
    private val listener: CompatibilityListener
) {
    fun check() {
        // An empty list means compatible; one or more entries are all forwarded together as a
        // single incompatibility failure.
        if (compatibilities.isEmpty()) {
            listener.onDeviceCompatible()
        } else {
            listener.onDeviceIncompatible(CompatibilityFailure.Incompatible(compatibilities))
        }
    }
}
