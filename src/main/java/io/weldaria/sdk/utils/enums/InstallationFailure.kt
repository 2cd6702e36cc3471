/*
 * Five ways an installation can fail; only InstallFailed carries detail, a message, the rest are
 * singletons.
 */
package io.weldaria.sdk.utils.enums

sealed class InstallationFailure {
    data object AlreadyInstalled : InstallationFailure()
    data object DownloadedFileNotFound : InstallationFailure()
    data class InstallFailed(val message: String) : InstallationFailure()
    data object NetworkError : InstallationFailure()
    data object UnsupportedSdkVersion : InstallationFailure()
}
