/*
 * Names the command ids and maps an id back to its command.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class RequestCommands(val id: Int) {
    UNDEFINED(-1),
    INITIALIZE(0),
    LOGIN(100),
    LOGOUT(101),
    PAYMENT(104),
    RECONCILE(105),
    REVERSE(106),
    SESSION(107),
    GET_RECONCILIATION_BY_UUID(108),
    GET_RECONCILIATION_PAGE(109),
    GET_TRANSACTIONS_LIST(110),
    GET_TRANSACTION_BY_UUID(111),
    CHECK_SESSION(112);

    companion object {
        /**
         * Ids 102 and 103 have no command, so valueOf(102) returns UNDEFINED, as does -1 or any
         * other unlisted value.
         */
        fun valueOf(type: Int): RequestCommands = when (type) {
            0 -> INITIALIZE
            100 -> LOGIN
            101 -> LOGOUT
            104 -> PAYMENT
            105 -> RECONCILE
            106 -> REVERSE
            107 -> SESSION
            108 -> GET_RECONCILIATION_BY_UUID
            109 -> GET_RECONCILIATION_PAGE
            110 -> GET_TRANSACTIONS_LIST
            111 -> GET_TRANSACTION_BY_UUID
            112 -> CHECK_SESSION
            else -> UNDEFINED
        }
    }
}
