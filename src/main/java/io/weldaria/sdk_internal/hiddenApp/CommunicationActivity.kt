package io.weldaria.sdk_internal.hiddenApp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A screen without UI of its own: it starts the plugin's screen for a result and hands the
 * answer's extras to the request that started it.
 */
class CommunicationActivity : Activity() {

    companion object {
        // The plugin serves requests at the action "<plugin package>.PAYMENT".
        private const val ACTION_SUFFIX = ".PAYMENT"
        private const val REQUEST_CODE = 1

        /**
         * Held statically because an Intent cannot carry it; start must run before the activity
         * is created.
         */
        private var onResult: (suspend (Bundle?) -> Unit)? = null

        fun start(context: Context, bundle: Bundle, onResult: suspend (Bundle?) -> Unit) {
            CommunicationActivity.onResult = onResult
            val intent = Intent(context, CommunicationActivity::class.java)
            intent.putExtras(bundle)
            // NEW_TASK allows starting from a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val request = intent.extras ?: Bundle()
        val paymentPlugin = request.getString("paymentPlugin")
        val pluginIntent = Intent(paymentPlugin + ACTION_SUFFIX)
        pluginIntent.setPackage(paymentPlugin)
        pluginIntent.putExtras(request)
        try {
            startActivityForResult(pluginIntent, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            deliver(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            deliver(data?.extras)
        }
    }

    /**
     * Hands the answer over once and closes this screen.
     */
    private fun deliver(answer: Bundle?) {
        val callback = onResult
        onResult = null
        if (callback != null) {
            CoroutineScope(Dispatchers.Main).launch { callback(answer) }
        }
        finish()
    }
}
