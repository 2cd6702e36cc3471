package io.weldaria.sdk.utils.enums

/**
 * Sealed, so a `when` over its subclasses needs no else branch.
 */
sealed class InstallationFailure {
    object AlreadyInstalled : InstallationFailure()
    object DownloadedFileNotFound : InstallationFailure()
    data class InstallFailed(val message: String) : InstallationFailure()
    object NetworkError : InstallationFailure()
    object UnsupportedSdkVersion : InstallationFailure()
}
