/*
 * An error code with its error, source and solution texts, each held as a MessageErrorSource.
 */
package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ServerErrorMessage(
    val code: Int,
    val error: MessageErrorSource,
    val source: MessageErrorSource,
    val solution: MessageErrorSource
)
