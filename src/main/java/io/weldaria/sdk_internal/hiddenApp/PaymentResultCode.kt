/*
 * Names result codes by integer id, with low ids 1 to 3 and payment outcomes 100 to 106, and maps
 * an id back to its constant.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class PaymentResultCode(val id: Int) {
    NONE(-1),

    INVALID_PAYMENT_TYPE(1),
    INVALID_HEALTH_CHECK(2),
    SESSION_EXPIRE(3),

    // result codes
    PAYMENT_APPROVED(100),
    PAYMENT_DECLINED(101),
    PAYMENT_CANCELED(102),
    PAYMENT_TRY_ANOTHER_CARD(103),
    PAYMENT_PROCESSING_ERROR(104),
    PAYMENT_NETWORK_ERROR(105),
    PAYMENT_MESSAGE(106);

    companion object {
        /**
         * Unlisted ids, including the gap 4 to 99, map to NONE, and these branches must be kept in
         * step with the id values by hand.
         */
        fun valueOf(type: Int): PaymentResultCode = when (type) {
            1 -> INVALID_PAYMENT_TYPE
            2 -> INVALID_HEALTH_CHECK
            3 -> SESSION_EXPIRE

            100 -> PAYMENT_APPROVED
            101 -> PAYMENT_DECLINED
            102 -> PAYMENT_CANCELED
            103 -> PAYMENT_TRY_ANOTHER_CARD
            104 -> PAYMENT_PROCESSING_ERROR
            105 -> PAYMENT_NETWORK_ERROR
            106 -> PAYMENT_MESSAGE
            else -> NONE
        }
    }
}
