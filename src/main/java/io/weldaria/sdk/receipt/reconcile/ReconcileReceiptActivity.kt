/*
 * Renders a reconciliation receipt to a Bitmap without showing it. linkToBitmap inflates the
 * receipt layout and fills in the merchant names, the formatted tid and id strings, and the date
 * and time. It then gives the scheme list a linear layout manager and a ReconcileSchemeAdapter
 * over the receipt's schemes. drawReceipt lays the view out and draws it, and the bitmap reaches
 * the listener before linkToBitmap returns, on the calling thread.
 */
package io.weldaria.sdk.receipt.reconcile

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import io.weldaria.sdk.R
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.databinding.LayoutReconcileReceiptBinding
import io.weldaria.sdk.receipt.drawReceipt
import io.weldaria.sdk.utils.listeners.BitmapListener

object ReconcileReceiptActivity {

    @SuppressLint("SetTextI18n")
    fun linkToBitmap(
        context: Context,
        receipt: ReconciliationReceipt,
        widthDp: Int?,
        listener: BitmapListener,
        fontSize: Int
    ) {
        val binding = LayoutReconcileReceiptBinding.inflate(LayoutInflater.from(context))
        binding.merchantNameEn.text = receipt.merchant.name.english
        binding.merchantNameAr.text = receipt.merchant.name.arabic
        binding.tid.text = context.getString(R.string.receipt_tid, receipt.tid)
        // The date and time strings are joined with one space, unformatted.
        binding.dateTime.text = "${receipt.date} ${receipt.time}"
        binding.reconciliationId.text = context.getString(R.string.receipt_reconciliation_id, receipt.id)
        // Laid out off screen: the height is left unspecified, so the list lays out every scheme.
        binding.schemesList.layoutManager = LinearLayoutManager(context)
        // The adapter must be set before drawReceipt, whose first layout creates the scheme rows.
        binding.schemesList.adapter = ReconcileSchemeAdapter(receipt.schemes)
        listener.onBitmapReady(binding.root.drawReceipt(widthDp, fontSize))
    }
}
