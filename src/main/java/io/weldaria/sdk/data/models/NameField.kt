package io.weldaria.sdk.data.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import kotlinx.serialization.Serializable

/**
 * T must be a type Parcel can write as a value, else parcelling throws at runtime.
 */
@Parcelize
@Serializable
data class NameField<out T : Any>(
    val name: LocalizationField,
    // Parcelled as a raw value via Parcel.writeValue/readValue
    val id: @RawValue T
) : Parcelable
