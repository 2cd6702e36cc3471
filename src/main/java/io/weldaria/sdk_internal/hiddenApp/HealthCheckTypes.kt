/*
 * Names the health-check outcomes by integer id and turns an id back into its constant.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class HealthCheckTypes(val id: Int) {
    None(-1), BaseLineFailed(2), AppUpdateRequired(3), TerminalUpdating(4), TerminalReconciling(5), NfcDisable(
        6
    ),
    NfcNotFound(7), LocationMissing(8), NoConnectivity(9), NotSecure(10), DeveloperModeOn(
        11
    ),
    LocationPermissionMissing(12), VpnDetected(13), OperationNotSupported(14), PhoneStateDisabled(
        15
    );

    companion object {
        /**
         * Matches literal numbers, not the id field, so a new constant needs a branch here too.
         * Any other value, such as 1 or -1, yields None, and valueOf(9) yields NoConnectivity.
         */
        fun valueOf(type: Int): HealthCheckTypes =
            when (type) {
                2 -> BaseLineFailed
                3 -> AppUpdateRequired
                4 -> TerminalUpdating
                5 -> TerminalReconciling
                6 -> NfcDisable
                7 -> NfcNotFound
                8 -> LocationMissing
                9 -> NoConnectivity
                10 -> NotSecure
                11 -> DeveloperModeOn
                12 -> LocationPermissionMissing
                13 -> VpnDetected
                14 -> OperationNotSupported
                15 -> PhoneStateDisabled
                else -> None
            }
    }
}
