/*
 * Typed references to one card scheme's block: English and Arabic scheme names, a layout for
 * available figures and a no-data view, and debit, credit and total views for the pos side and the
 * host side. inflate adds the view to the parent only when asked, and bind maps each id to a
 * field.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.weldaria.sdk.R

class LayoutCardSchemeDetailsBinding(
    val root: LinearLayout,
    val schemeTextEn: TextView,
    val schemeTextAr: TextView,
    val availableDataLayout: LinearLayout,
    val noDataLayout: TextView,
    val debitPos: TextView,
    val creditPos: TextView,
    val debitHost: TextView,
    val creditHost: TextView,
    val totalPos: TextView,
    val totalHost: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): LayoutCardSchemeDetailsBinding {
            val root = inflater.inflate(R.layout.layout_card_scheme_details, parent, false)
            if (attachToRoot) parent?.addView(root)
            return bind(root)
        }

        /**
         * The arguments are positional, so swapping two lookups of the same type, such as
         * debit_pos and debit_host, still compiles but fills the wrong fields.
         */
        fun bind(view: View) = LayoutCardSchemeDetailsBinding(
            view as LinearLayout,
            view.findViewById(R.id.scheme_text_en),
            view.findViewById(R.id.scheme_text_ar),
            view.findViewById(R.id.available_data_layout),
            view.findViewById(R.id.no_data_layout),
            view.findViewById(R.id.debit_pos),
            view.findViewById(R.id.credit_pos),
            view.findViewById(R.id.debit_host),
            view.findViewById(R.id.credit_host),
            view.findViewById(R.id.total_pos),
            view.findViewById(R.id.total_host)
        )
    }
}
