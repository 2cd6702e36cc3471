/*
 * Stand-in of the device's app store: its page for a package (market://details?id=<package>)
 * installs the payment plugin stand-in under that package, announces it as Android does
 * (ACTION_PACKAGE_ADDED with data package:<package>) and closes.
 */
package stubs.store

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import org.robolectric.Shadows.shadowOf
import stubs.plugin.PaymentPlugin

object AppStore {
    /** Puts the store on the device, so that market: pages resolve to its page. */
    fun install(context: Context) {
        val page = ComponentName("stubs.store", StorePage::class.java.name)
        shadowOf(context.packageManager).addActivityIfNotPresent(page)
        shadowOf(context.packageManager).addIntentFilterForActivity(page, IntentFilter(Intent.ACTION_VIEW).also {
            it.addCategory(Intent.CATEGORY_DEFAULT)
            it.addDataScheme("market")
        })
    }
}

class StorePage : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.data!!.getQueryParameter("id")!!
        PaymentPlugin.install(this, packageName)
        sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        finish()
    }
}
