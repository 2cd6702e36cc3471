/*
 * The same text in Arabic and English, serializable and parcelable. writeToParcel writes arabic
 * then english, and the private constructor reads them back in that order.
 */
package io.weldaria.sdk.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class LocalizationField(
    val arabic: String,
    val english: String
) : Parcelable {

    /**
     * A null string in the parcel makes !! throw a NullPointerException.
     */
    private constructor(parcel: Parcel) : this(
        arabic = parcel.readString()!!,
        english = parcel.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(arabic)
        out.writeString(english)
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, where Android looks for a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LocalizationField> = Creator()
    }

    class Creator : Parcelable.Creator<LocalizationField> {
        override fun createFromParcel(parcel: Parcel) = LocalizationField(parcel)
        override fun newArray(size: Int) = arrayOfNulls<LocalizationField>(size)
    }
}
