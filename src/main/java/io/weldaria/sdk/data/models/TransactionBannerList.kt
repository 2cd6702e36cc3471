/*
 * Wraps a count and a list of banners. The JSON key "transactions" maps to transactionBanners, and
 * a missing key gives an empty list. In a parcel, the layout is the count, then the list size,
 * then each banner in list order.
 */
package io.weldaria.sdk.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionBannerList(
    val count: Int,
    @SerialName("transactions")
    val transactionBanners: List<TransactionBanner> = emptyList()
) : Parcelable {
    /**
     * The count and the list size are stored separately, so they can differ. The reader loops on
     * the stored size: with count 5 and 2 banners, it reads back exactly 2 banners.
     */
    private constructor(parcel: Parcel) : this(
        count = parcel.readInt(),
        transactionBanners = mutableListOf<TransactionBanner>().apply {
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(TransactionBanner.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeInt(count)
            // This size prefix tells the constructor how many banners follow. An empty list writes
            // 0 and reads back as an empty list.
            writeInt(transactionBanners.size)
            transactionBanners.forEach { it.writeToParcel(this, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionBannerList> = Creator()
    }

    class Creator : Parcelable.Creator<TransactionBannerList> {
        override fun createFromParcel(parcel: Parcel) = TransactionBannerList(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TransactionBannerList>(size)
    }
}
