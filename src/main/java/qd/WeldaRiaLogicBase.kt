package qd

import android.os.Bundle
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.RefundListener
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WeldaRiaLogicBase {

    private suspend fun refundResultLambda(
        bundleResult: Bundle,
        onComplete: suspend () -> Unit,
        onError: suspend () -> Unit,
        listener: RefundListener
    ) {
        // The response bundle goes to handleRefundResponse along with both callbacks and the
        // listener.
        handleRefundResponse(bundleResult, onComplete, onError, listener)
    }

    // Logs in silently, then retries the lookup or reports the login failure
    private suspend fun getTransactionNotAuthenticatedLambda(
        uuid: String,
        listener: GetTransactionListener
    ) {
        // Login waits at most 30 seconds, and the lookup is retried only on successful
        // authentication.
        login(
            timeOutInSeconds = 30L,
            silent = true,
            onAuthenticated = {
                getTransactionRetryLambda(uuid, listener)
            },
            onInvalidStatus = {
                getTransactionInvalidStatusLambda(it, listener)
            },
            onAuthenticationFailed = {
                getTransactionAuthFailureLambda(it, listener)
            },
        )
    }

    private suspend fun getTransactionRetryLambda(uuid: String, listener: GetTransactionListener){
        // Reuses the same uuid and listener, so the retry's result reaches the original caller.
        getTransactionByUuid(uuid = uuid, getTransactionListener = listener)
    }


    private fun getTransactionInvalidStatusLambda(statusList: List<StatusCheckError>, listener: GetTransactionListener) {
        listener.onFailure(GetDataFailure.InvalidStatus(statusList))
    }

    private fun getTransactionAuthFailureLambda(message: String, listener: GetTransactionListener) {
        listener.onFailure(
            GetDataFailure.AuthenticationFailed(message)
        )
    }

    private suspend fun getTransactionUnsupportedVersionLambda(listener: GetTransactionListener) {
        // Only this path switches to the main dispatcher before calling the listener; the other
        // failure paths call it on whatever context they run in.
        withContext(Dispatchers.Main) {
            getTransactionUnsupportedVersionFailureLambda(listener)
        }
    }

    private fun getTransactionUnsupportedVersionFailureLambda(listener: GetTransactionListener) {
        // Reported as a one-element InvalidStatus list, the same shape as status-check failures,
        // so the listener handles both the same way.
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
            )
        )
    }



    // Retries the refund once the plugin is installed, otherwise reports NOT_INSTALLED
    private suspend fun refundInstallRequiredLambda(
        uuid: UUID,
        amount: Long,
        transactionUuid: String,
        email: String,
        isSilent: Boolean,
        shouldAuthenticate: Boolean,
        tipEnabled: Boolean,
        cloudReceiptEnabled: Boolean,
        timeOutInSeconds: Long,
        languageTag: String,
        listener: RefundListener
    ) {
        // The installation is checked again here, and refund runs only if it now passes.
        if (checkPluginInstalled()) {
            refund(uuid, amount, transactionUuid, email, isSilent, shouldAuthenticate, tipEnabled, cloudReceiptEnabled, timeOutInSeconds, languageTag, listener)
        } else {
            listener.onRefundFailed(
                RefundFailure.InvalidStatus(
                    listOf(StatusCheckError.NOT_INSTALLED)
                )
            )
        }
    }

    private suspend fun refundRetryLambda(
        uuid: UUID,
        amount: Long,
        transactionUuid: String,
        email: String,
        isSilent: Boolean,
        shouldAuthenticate: Boolean,
        tipEnabled: Boolean,
        cloudReceiptEnabled: Boolean,
        timeOutInSeconds: Long,
        languageTag: String,
        listener: RefundListener
    ) {
        // Every argument is forwarded unchanged, so the retry sends the same uuid, amount and
        // options as the first attempt.
        refund(uuid, amount, transactionUuid, email, isSilent, shouldAuthenticate, tipEnabled, cloudReceiptEnabled, timeOutInSeconds, languageTag, listener = listener)
    }



    private fun refundInvalidStatusLambda(statusList: List<StatusCheckError>, listener: RefundListener) {
        listener.onRefundFailed(RefundFailure.InvalidStatus(statusList))
    }

    private fun refundAuthFailureLambda(message: String, listener: RefundListener) {
        listener.onRefundFailed(RefundFailure.AuthenticationFailed(message))
    }


}
