/*
 * Describes a card-payment receipt that is decoded from JSON through the SerialName keys and
 * passed between Android components as a Parcelable. writeToParcel flattens the properties in
 * declaration order and hands nested objects (Merchant, NameField, LabelField, LocalizationField)
 * their own writeToParcel. Creator.createFromParcel reads them back through positional constructor
 * arguments in exactly that order. Both sides depend only on that shared order. Adding, removing
 * or reordering a property must be mirrored in both, or every later read consumes the wrong data.
 */
package io.weldaria.sdk.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the four properties with defaults may be absent from the JSON. Under default Json settings,
 * a missing key for any other property, including nullable ones without a default, makes decoding
 * fail.
 */
@Serializable
data class TransactionReceipt(
    @SerialName("id")
    val receipt_id: String,
    @SerialName("transaction_uuid")
    val transaction_uuid: String,
    @SerialName("merchant")
    val merchant: Merchant,
    @SerialName("start_date")
    val start_date: String,
    @SerialName("start_time")
    val start_time: String,
    @SerialName("card_scheme_sponsor")
    val card_scheme_sponsor: String,
    @SerialName("tid")
    val tid: String,
    @SerialName("system_trace_audit_number")
    val system_trace_audit_number: String,
    @SerialName("pos_software_version_number")
    val pos_software_version_number: String,
    @SerialName("retrieval_reference_number")
    val retrieval_reference_number: String,
    @SerialName("card_scheme")
    val card_scheme: NameField<String>,
    @SerialName("transaction_type")
    val transaction_type: NameField<String>,
    @SerialName("pan")
    val pan: String,
    @SerialName("card_expiration")
    val card_expiration: String,
    @SerialName("amount_authorized")
    val amount_authorized: LabelField<String>,
    @SerialName("amount_other")
    val amount_other: LabelField<String>,
    @SerialName("currency")
    val currency: LocalizationField,
    @SerialName("status_message")
    val status_message: LocalizationField,
    @SerialName("is_approved")
    val is_approved: Boolean,
    @SerialName("is_refunded")
    val is_refunded: Boolean,
    @SerialName("is_reversed")
    val is_reversed: Boolean,
    @SerialName("approval_code")
    val approval_code: LabelField<String>?,
    @SerialName("verification_method")
    val verification_method: LocalizationField,
    @SerialName("end_date")
    val end_date: String,
    @SerialName("end_time")
    val end_time: String,
    @SerialName("receipt_line_one")
    val receipt_line_one: LocalizationField,
    @SerialName("receipt_line_two")
    val receipt_line_two: LocalizationField,
    @SerialName("thanks_message")
    val thanks_message: LocalizationField,
    @SerialName("save_receipt_message")
    val save_receipt_message: LocalizationField,
    @SerialName("entry_mode")
    val entry_mode: String,
    @SerialName("action_code")
    val action_code: String,
    @SerialName("application_identifier")
    val application_identifier: String,
    @SerialName("terminal_verification_result")
    val terminal_verification_result: String,
    @SerialName("transaction_state_information")
    val transaction_state_information: String,
    @SerialName("cardholader_verfication_result")
    val cardholader_verfication_result: String,
    @SerialName("cryptogram_information_data")
    val cryptogram_information_data: String,
    @SerialName("application_cryptogram")
    val application_cryptogram: String,
    @SerialName("kernel_id")
    val kernel_id: String,
    @SerialName("payment_account_reference")
    val payment_account_reference: String?,
    @SerialName("pan_suffix")
    val pan_suffix: String?,
    @SerialName("created_at")
    val created_at: String? = "",
    @SerialName("updated_at")
    val updated_at: String? = "",
    @SerialName("qr_code")
    val qr_code: String,
    @SerialName("customer_reference_number")
    val customer_reference_number: String? = null,
    @SerialName("vas_data")
    val vas_data: String? = null,
) : Parcelable {
    // Zero means the flattened form carries no special objects such as file descriptors.
    override fun describeContents(): Int = 0

    // run makes the Parcel the receiver, so the bare writeString and writeInt calls go to out, and
    // nested writers are given this same parcel.
    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeString(receipt_id)
        writeString(transaction_uuid)
        // Nested objects are written inline, with no null marker or class name, so the reader must
        // call the matching creator at exactly this position.
        merchant.writeToParcel(this, flags)
        writeString(start_date)
        writeString(start_time)
        writeString(card_scheme_sponsor)
        writeString(tid)
        writeString(system_trace_audit_number)
        writeString(pos_software_version_number)
        writeString(retrieval_reference_number)
        card_scheme.writeToParcel(this, flags)
        transaction_type.writeToParcel(this, flags)
        writeString(pan)
        writeString(card_expiration)
        amount_authorized.writeToParcel(this, flags)
        amount_other.writeToParcel(this, flags)
        currency.writeToParcel(this, flags)
        status_message.writeToParcel(this, flags)
        // Booleans travel as ints; the reader treats any non-zero value as true, so 1 reads back
        // as true and 0 as false.
        writeInt(if (is_approved) 1 else 0)
        writeInt(if (is_refunded) 1 else 0)
        writeInt(if (is_reversed) 1 else 0)

        // approval_code is the only nullable nested object, so a presence flag precedes it. When
        // it is null, only 0 is written and the reader skips the LabelField read. When it is set,
        // 1 is written and then the object follows.
        if (approval_code == null) {
            writeInt(0)
        } else {
            writeInt(1)
            approval_code.writeToParcel(this, flags)
        }

        verification_method.writeToParcel(this, flags)
        writeString(end_date)
        writeString(end_time)
        receipt_line_one.writeToParcel(this, flags)
        receipt_line_two.writeToParcel(this, flags)
        thanks_message.writeToParcel(this, flags)
        save_receipt_message.writeToParcel(this, flags)
        writeString(entry_mode)
        writeString(action_code)
        writeString(application_identifier)
        writeString(terminal_verification_result)
        writeString(transaction_state_information)
        writeString(cardholader_verfication_result)
        writeString(cryptogram_information_data)
        writeString(application_cryptogram)
        writeString(kernel_id)
        // writeString accepts null, so the nullable strings need no flag; the reader uses
        // readString without !! for exactly these positions.
        writeString(payment_account_reference)
        writeString(pan_suffix)
        writeString(created_at)
        writeString(updated_at)
        // qr_code is non-null, so it is read back with !!. A null here, or a misaligned read,
        // throws NullPointerException during unparceling.
        writeString(qr_code)
        writeString(customer_reference_number)
        writeString(vas_data)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android framework looks
         * it up when recreating the object.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionReceipt> = Creator()
    }

    // Each constructor argument below consumes the parcel in the same sequence writeToParcel
    // produced it. Kotlin evaluates the arguments left to right, which is what keeps the reads
    // aligned.
    class Creator : Parcelable.Creator<TransactionReceipt> {
        /**
         * Because of erasure, the casts to LabelField<String> cannot be checked at runtime; the
         * suppression only silences that warning. The !! on required strings turns an unexpected
         * null into an immediate exception instead of a partially built receipt.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) = TransactionReceipt(
            parcel.readString()!!,
            parcel.readString()!!,
            parcelableCreator<Merchant>().createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcelableCreator<NameField<String>>().createFromParcel(parcel),
            parcelableCreator<NameField<String>>().createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            LabelField.CREATOR.createFromParcel(parcel) as LabelField<String>,
            LabelField.CREATOR.createFromParcel(parcel) as LabelField<String>,
            LocalizationField.CREATOR.createFromParcel(parcel),
            LocalizationField.CREATOR.createFromParcel(parcel),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else LabelField.CREATOR.createFromParcel(parcel) as LabelField<String>,
            LocalizationField.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            LocalizationField.CREATOR.createFromParcel(parcel),
            LocalizationField.CREATOR.createFromParcel(parcel),
            LocalizationField.CREATOR.createFromParcel(parcel),
            LocalizationField.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
        )

        /**
         * Supplies an empty array of the requested size, which the framework fills when a typed
         * array of receipts is read from a parcel.
         */
        override fun newArray(size: Int): Array<TransactionReceipt?> = arrayOfNulls(size)

    }
}
