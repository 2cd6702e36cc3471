package app.weldaria.logic

/**
 * Adapts a plain () -> Unit function for use where a suspend function is expected.
 */
internal class SuspendConversionAdapter(
    private val function: () -> Unit
) {
    /**
     * Runs in the caller's coroutine context; no dispatcher switch is made here.
     */
    suspend fun invoke() {
        function()
    }
}
