package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * One card scheme of a reconciliation: the terminal's (pos) and the host's figures.
 */
@Serializable
data class ReconciliationSchemes(
    val name: LabelField<String>,
    val pos: Figures,
    val host: Figures
) {
    @Serializable
    data class Figures(
        val debit: Totals,
        val credit: Totals,
        val total: Totals
    )

    @Serializable
    data class Totals(
        val count: Int,
        val total: String
    )
}
