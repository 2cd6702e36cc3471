/*
 * Typed references to the reconciliation receipt layout, with the merchant names, tid, date and
 * time, reconciliation id and a list for the schemes. The view is inflated without a parent and
 * never attached, because ReconcileReceiptActivity draws it off screen.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.weldaria.sdk.R

class LayoutReconcileReceiptBinding(
    val root: LinearLayout,
    val merchantNameEn: TextView,
    val merchantNameAr: TextView,
    val tid: TextView,
    val dateTime: TextView,
    val reconciliationId: TextView,
    val schemesList: RecyclerView
) {
    companion object {
        /**
         * Inflating with a null parent drops the XML root's layout parameters, so the view takes
         * its size only from the measure done in drawReceipt.
         */
        fun inflate(inflater: LayoutInflater) =
            bind(inflater.inflate(R.layout.layout_reconcile_receipt, null, false))

        fun bind(view: View) = LayoutReconcileReceiptBinding(
            view as LinearLayout,
            view.findViewById(R.id.merchant_name_en),
            view.findViewById(R.id.merchant_name_ar),
            view.findViewById(R.id.tid),
            view.findViewById(R.id.date_time),
            view.findViewById(R.id.reconciliation_id),
            view.findViewById(R.id.schemes_list)
        )
    }
}
