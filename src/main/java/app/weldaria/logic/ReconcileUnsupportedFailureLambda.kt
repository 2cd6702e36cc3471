/*
 * Reports an unsupported SDK version by calling the reconcile listener's onFailure with
 * GetDataFailure.InvalidStatus. Its error list holds exactly one entry,
 * StatusCheckError.UNSUPPORTED_SDK_VERSION.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import kotlinx.coroutines.CoroutineScope

class ReconcileUnsupportedFailureLambda(
    private val listener: GetReconcileListener
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(
                    StatusCheckError.UNSUPPORTED_SDK_VERSION
                )
            )
        )
    }
}
