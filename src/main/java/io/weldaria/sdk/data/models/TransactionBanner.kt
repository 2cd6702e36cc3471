/*
 * Holds one transaction summary that can be decoded by kotlinx.serialization and passed between
 * Android components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * that writeToParcel writes them. The currency field is handed to LocalizationField's own parcel
 * read and write, so its format is defined there. CREATOR is what Android uses to rebuild an
 * instance from a parcel.
 */
package io.weldaria.sdk.data.models

import android.os.Parcel
import android.os.Parcelable
import io.weldaria.sdk.utils.enums.TransactionType
import kotlinx.serialization.Serializable

@Serializable
data class TransactionBanner(
    val uuid: String,
    val scheme: String,
    val pan: String,
    val amount_authorized: String,
    val currency: LocalizationField,
    val transaction_type: TransactionType,
    val is_approved: Boolean,
    val is_reversed: Boolean,
    val start_date: String,
    val start_time: String,
    val customer_reference_number: String? = null
) : Parcelable {

    /**
     * Reads must match writeToParcel field for field. The !! makes a null string for any required
     * field throw. Only customer_reference_number may come back null.
     */
    private constructor(parcel: Parcel) : this(
        uuid = parcel.readString()!!,
        scheme = parcel.readString()!!,
        pan = parcel.readString()!!,
        amount_authorized = parcel.readString()!!,
        currency = LocalizationField.CREATOR.createFromParcel(parcel),
        transaction_type = TransactionType.valueOf(parcel.readString()!!),
        is_approved = parcel.readInt() != 0,
        is_reversed = parcel.readInt() != 0,
        start_date = parcel.readString()!!,
        start_time = parcel.readString()!!,
        customer_reference_number = parcel.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(uuid)
            writeString(scheme)
            writeString(pan)
            writeString(amount_authorized)
            currency.writeToParcel(this, flags)
            // The enum is stored by its name and read back with valueOf, so a name that matches no
            // constant makes the reader throw.
            writeString(transaction_type.name)
            // Booleans are stored as 1 or 0. The reader treats any nonzero int as true.
            writeInt(if (is_approved) 1 else 0)
            writeInt(if (is_reversed) 1 else 0)
            writeString(start_date)
            writeString(start_time)
            writeString(customer_reference_number )
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionBanner> = Creator()
    }

    class Creator : Parcelable.Creator<TransactionBanner> {
        override fun createFromParcel(parcel: Parcel) = TransactionBanner(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TransactionBanner>(size)
    }
}
