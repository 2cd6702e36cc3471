/*
 * Receives a cancel request's outcome: a plain cancel, a cancel with reversal, or a failure.
 */
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.CancelFailure

interface CancelListener {
    fun onCancel(status: Boolean)
    fun onCancelWithReverse(status: Boolean)
    fun onCancelFailure(failure: CancelFailure)
}
