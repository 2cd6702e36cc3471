/*
 * Stand-in for Android's part of starting screens, which Robolectric records but never launches:
 * it starts each screen that was asked for (the SDK's own, the payment plugin's, the store's),
 * refuses an intent that nothing on the device resolves, and hands a screen's result back to the
 * screen that started it.
 */
package stubs.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Screens {
    /** The screens started so far, oldest first. */
    val started = mutableListOf<Activity>()

    /** Runs the main looper and starts the screens asked for until [done] holds. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).checkActivities(true)
        started.removeAll { it.application !== application }
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            val intent = shadowOf(application).nextStartedActivity
            if (intent == null) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                Thread.sleep(5)
                continue
            }
            val info = application.packageManager.resolveActivity(intent, 0)?.activityInfo ?: continue
            val caller = started.lastOrNull { !it.isFinishing }
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, Intent(intent)).setup().get()
            started.add(screen)
            val result = shadowOf(screen).resultIntent
            if (screen.isFinishing && result != null && caller != null) {
                shadowOf(caller).receiveResult(intent, shadowOf(screen).resultCode, result)
            }
        }
    }

    /** The newest started screen of that class. */
    fun <T : Activity> newest(type: Class<T>): T? = started.filterIsInstance(type).lastOrNull()
}
