/*
 * Stand-in of the payment plugin's "pluginService": answers each cancel message on its replyTo.
 */
package stubs.plugin

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

class PluginService : Service() {
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { request ->
        request.replyTo.send(Message.obtain(null, 0).also { it.data = PaymentPlugin.cancel(request.data) })
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder
}
