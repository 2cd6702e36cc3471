/*
 * Fetches a reconciliation by its UUID only when the plugin check passes.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconciliationInstallCheck(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val reconciliationUuid: String,
    private val listener: GetReconcileListener
) {
    suspend operator fun invoke() {
        // The install check runs on every invocation; if it fails, no fetch is attempted and the
        // listener gets an invalid-status failure naming not-installed.
        if (weldaRiaLogic.checkPluginInstalled()) {
            weldaRiaLogic.getReconciliationByUuid(reconciliationUuid, listener)
        } else {
            listener.onFailure(
                GetDataFailure.InvalidStatus(
                    listOf(StatusCheckError.NOT_INSTALLED)
                )
            )
        }
    }
}
