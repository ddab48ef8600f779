package com.valdafen.bipf

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.valdafen.bipf.stubs.Replacements
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the Android host does around the app under Robolectric: the replacements of the server and
 * the devices, the main looper, and the activities the app starts.
 */
object Host {

    /**
     * Starts the replacements and points the app's settings at them. Retrofit and OkHttp deliver
     * callbacks on the main thread only on an Android VM, which they recognise by this name.
     */
    fun start() {
        System.setProperty("java.vm.name", "Dalvik")
        Replacements.start()
    }

    /** Runs the main looper until [done] holds, while the replacements answer on their threads. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Creates the activity that [from] started, as the system would. */
    fun <T : Activity> next(from: Activity, waitSeconds: Int = 10): T {
        var intent: Intent? = null
        waitFor(waitSeconds) { intent = shadowOf(from).nextStartedActivity; intent != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
