/*
 * Failure cases: a general failure, or the device's listed incompatibility reasons.
 */
package io.weldaria.sdk.utils.enums

sealed class CompatibilityFailure {
    data object GeneralFailure : CompatibilityFailure()
    data class Incompatible(val reasons: List<DeviceCompatibility>) : CompatibilityFailure()
}
