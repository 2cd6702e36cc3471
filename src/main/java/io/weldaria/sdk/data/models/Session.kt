package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * A payment session as the plugin reports it when the session ends.
 */
@Serializable
data class Session(
    val id: String,
    val status: String
)
