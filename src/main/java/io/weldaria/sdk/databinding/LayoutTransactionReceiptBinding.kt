/*
 * Typed references to the transaction receipt layout: the merchant, terminal and card details,
 * amount, status, approval code, verification method and closing message. The view is inflated
 * without a parent, because TransactionReceiptActivity renders it off screen.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.weldaria.sdk.R

class LayoutTransactionReceiptBinding(
    val root: LinearLayout,
    val merchantNameEn: TextView,
    val merchantNameAr: TextView,
    val dateTime: TextView,
    val tid: TextView,
    val rrn: TextView,
    val cardScheme: TextView,
    val pan: TextView,
    val transactionType: TextView,
    val amountLabel: TextView,
    val amount: TextView,
    val statusMessage: TextView,
    val approvalCode: TextView,
    val verificationMethod: TextView,
    val thanksMessage: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater) =
            bind(inflater.inflate(R.layout.layout_transaction_receipt, null, false))

        /**
         * The arguments are positional, so the id lookups must stay in the constructor's parameter
         * order; all of them are TextViews, so a swap still compiles.
         */
        fun bind(view: View) = LayoutTransactionReceiptBinding(
            view as LinearLayout,
            view.findViewById(R.id.merchant_name_en),
            view.findViewById(R.id.merchant_name_ar),
            view.findViewById(R.id.date_time),
            view.findViewById(R.id.tid),
            view.findViewById(R.id.rrn),
            view.findViewById(R.id.card_scheme),
            view.findViewById(R.id.pan),
            view.findViewById(R.id.transaction_type),
            view.findViewById(R.id.amount_label),
            view.findViewById(R.id.amount),
            view.findViewById(R.id.status_message),
            view.findViewById(R.id.approval_code),
            view.findViewById(R.id.verification_method),
            view.findViewById(R.id.thanks_message)
        )
    }
}
