/*
 * Lists the three transaction kinds: purchase, refund and reversal.
 */
package io.weldaria.sdk.utils.enums

enum class TransactionType {
    PURCHASE,
    REFUND,
    REVERSAL
}
