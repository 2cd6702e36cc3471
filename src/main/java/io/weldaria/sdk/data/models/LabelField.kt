/*
 * A value with a localized label. It is parcelled as the label's two strings followed by the
 * value, written through Parcel.writeValue, and Creator reads them back in that same order.
 */
package io.weldaria.sdk.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * T must be a type Parcel can write as a value, else parcelling throws at runtime.
 */
@Serializable
data class LabelField<out T : Any>(
    val label: LocalizationField,
    val value: T
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        label.writeToParcel(out, flags)
        out.writeValue(value)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LabelField<Any>> = Creator()
    }

    class Creator : Parcelable.Creator<LabelField<Any>> {
        override fun createFromParcel(parcel: Parcel) = LabelField(
            label = LocalizationField.CREATOR.createFromParcel(parcel),
            value = parcel.readValue(LabelField::class.java.classLoader)!!
        )
        override fun newArray(size: Int) = arrayOfNulls<LabelField<Any>>(size)
    }
}
