/*
 * Stand-in of the payment plugin's screen: answers the request it was started with and closes.
 */
package stubs.plugin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class PluginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtras(PaymentPlugin.answer(intent.extras ?: Bundle())))
        finish()
    }
}
