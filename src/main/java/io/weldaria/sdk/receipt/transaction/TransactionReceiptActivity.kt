/*
 * Renders a transaction receipt to a Bitmap without showing it. linkToBitmap inflates the receipt
 * layout and fills it from the receipt, using the English text of each localized field except the
 * merchant name, which is shown in both languages. drawReceipt then measures and draws the view,
 * and the bitmap reaches the listener before linkToBitmap returns, on the calling thread.
 */
package io.weldaria.sdk.receipt.transaction

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import io.weldaria.sdk.R
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.databinding.LayoutTransactionReceiptBinding
import io.weldaria.sdk.receipt.drawReceipt
import io.weldaria.sdk.utils.listeners.BitmapListener
import io.weldaria.sdk.utils.setTextOrHide

object TransactionReceiptActivity {

    @SuppressLint("SetTextI18n")
    fun linkToBitmap(
        context: Context,
        receipt: TransactionReceipt,
        widthDp: Int?,
        listener: BitmapListener,
        fontSize: Int
    ) {
        val binding = LayoutTransactionReceiptBinding.inflate(LayoutInflater.from(context))
        binding.merchantNameEn.text = receipt.merchant.name.english
        binding.merchantNameAr.text = receipt.merchant.name.arabic
        // The start date and start time are joined with one space, unformatted.
        binding.dateTime.text = "${receipt.start_date} ${receipt.start_time}"
        binding.tid.text = context.getString(R.string.receipt_tid, receipt.tid)
        binding.rrn.text = context.getString(R.string.receipt_rrn, receipt.retrieval_reference_number)
        binding.cardScheme.text = receipt.card_scheme.name.english
        binding.pan.text = receipt.pan
        binding.transactionType.text = receipt.transaction_type.name.english
        binding.amountLabel.text = receipt.amount_authorized.label.english
        // Shows the value and the currency's English text separated by a space; a value of 1500
        // with currency text ABC shows "1500 ABC".
        binding.amount.text = "${receipt.amount_authorized.value} ${receipt.currency.english}"
        binding.statusMessage.text = receipt.status_message.english
        // A null approval_code gives null through the let; otherwise the line reads label, colon,
        // value, so label "Code" with value 42 gives "Code: 42".
        binding.approvalCode.setTextOrHide(
            receipt.approval_code?.let { "${it.label.english}: ${it.value}" }
        )
        binding.verificationMethod.setTextOrHide(receipt.verification_method.english)
        binding.thanksMessage.text = receipt.thanks_message.english
        listener.onBitmapReady(binding.root.drawReceipt(widthDp, fontSize))
    }
}
