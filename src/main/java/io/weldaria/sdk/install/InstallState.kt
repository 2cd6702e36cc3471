/*
 * Each install stage is one case of a sealed hierarchy, so a `when` over it must handle every
 * case.
 */
package io.weldaria.sdk.install

import io.weldaria.sdk.data.models.ServerErrorMessage

sealed class InstallState {
   object Ideal : InstallState()

   /**
    * Holds the callback that begins installation; `version` is empty unless the caller supplies
    * one.
    */
   data class  Start(val startInstallationAction: () -> Unit, val version: String ="") : InstallState()
   data class  Downloading(val progress: Int) : InstallState()
   object Installing : InstallState()
   object Completed : InstallState()
   data class  Failed(val serverErrorMessage: ServerErrorMessage) : InstallState()
}
