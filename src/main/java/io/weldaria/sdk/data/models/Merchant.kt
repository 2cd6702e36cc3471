/*
 * Carries merchant data that can cross both Android Parcels and kotlinx serialization.
 */
package io.weldaria.sdk.data.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * category_code is read and written under that same JSON key.
 */
@Parcelize
@Serializable
data class Merchant(
    val id: String,
    val name: LocalizationField,
    val address: LocalizationField,
    @SerialName("category_code") val category_code: String
) : Parcelable
