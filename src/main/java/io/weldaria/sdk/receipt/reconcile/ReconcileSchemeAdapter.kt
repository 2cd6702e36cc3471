/*
 * Shows one card per reconciliation scheme in a RecyclerView, reading each scheme by position from
 * the list given at construction. onCreateViewHolder inflates the card layout, and
 * onBindViewHolder hands the scheme at that position to the holder. The holder fills the English
 * and Arabic labels, then shows either the POS and host figures or a no-data panel.
 */
package io.weldaria.sdk.receipt.reconcile

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.weldaria.sdk.data.models.ReconciliationSchemes
import io.weldaria.sdk.databinding.LayoutCardSchemeDetailsBinding

class ReconcileSchemeAdapter(
    private val schemesList: List<ReconciliationSchemes>,
) : RecyclerView.Adapter<ReconcileSchemeAdapter.ReconciliationViewHolder>() {

    inner class ReconciliationViewHolder(val binding: LayoutCardSchemeDetailsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        @SuppressLint("SetTextI18n")
        fun bind(scheme: ReconciliationSchemes) {
            binding.schemeTextEn.text = scheme.name.label.english
            binding.schemeTextAr.text = scheme.name.label.arabic
            // Only the POS total count picks the panel, so a zero POS count hides the host figures
            // even when they are nonzero. Each branch sets both visibilities because a recycled
            // holder may still show the panel from its previous scheme.
            if (scheme.pos.total.count != 0) {
                binding.availableDataLayout.visibility = View.VISIBLE
                binding.noDataLayout.visibility = View.GONE

                // The POS cells read the count field while the host cells read the total field, so
                // the two columns come from different fields of their entries.
                binding.debitPos.text = "${scheme.pos.debit.count}"
                binding.creditPos.text = "${scheme.pos.credit.count}"
                binding.debitHost.text = "${scheme.host.debit.total}"
                binding.creditHost.text = "${scheme.host.credit.total}"
                binding.totalPos.text = "${scheme.pos.total.count}"
                binding.totalHost.text = "${scheme.host.total.total}"

            } else {
                binding.availableDataLayout.visibility = View.GONE
                binding.noDataLayout.visibility = View.VISIBLE
            }

        }
    }

    override fun onBindViewHolder(holder: ReconciliationViewHolder, position: Int) {
        val scheme = schemesList[position]
        holder.bind(scheme)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReconciliationViewHolder {
        // Passing the parent with attachToRoot false gives the card the parent's layout params,
        // while the RecyclerView attaches the view itself.
        val binding: LayoutCardSchemeDetailsBinding = LayoutCardSchemeDetailsBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ReconciliationViewHolder(binding)
    }

    /**
     * Tied to the list size, so onBindViewHolder only gets positions inside the list.
     */
    override fun getItemCount(): Int = schemesList.size
}
