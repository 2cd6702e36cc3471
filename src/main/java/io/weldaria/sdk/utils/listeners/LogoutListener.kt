/*
 * Told that a logout completed, or given the reason it failed.
 */
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.LogoutFailure

interface LogoutListener {
    fun onLogoutCompleted()
    fun onLogoutFailed(failure: LogoutFailure)
}
