/*
 * Gives the tests one shared harness. start runs first in each test, and the other helpers then
 * drive the app while waitFor pumps the main looper, so replies posted to it get handled. The
 * session helpers create members on Replacements.server and copy the token into UserInfo and the
 * bipf preferences. The phone counter, the used hos and loadedBefore live in this object and
 * outlive a single test, so each test gets phones and hos that no earlier test touched. The
 * dialog, Wi-Fi and bridge helpers act through Robolectric shadows.
 */
package com.valdafen.bipf

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.valdafen.bipf.base.WebAppInterface
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.stubs.Replacements
import com.valdafen.bipf.ui.common.CustomAlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the Android host does around the app under Robolectric: the replacements of the server and
 * the devices, the main looper and clock, the activities the app starts, Wi-Fi, and the web page.
 */
object Host {
    /**
     * Counter behind phone(). It is never reset, so numbers stay unique across all tests in one
     * JVM.
     */
    private var phones = 0
    /**
     * Ids already handed out by freshHo, so no two calls return the same ho.
     */
    private val usedHos = HashSet<Int>()

    val server get() = Replacements.server
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the replacements and points the app's settings at them. Retrofit and OkHttp deliver
     * callbacks on the main thread only on an Android VM, which they recognise by this name.
     */
    fun start() {
        // each test is a new run of the app: no alert of an earlier test is left to be closed
        CustomAlertDialog.mAlertDialog = null
        System.setProperty("java.vm.name", "Dalvik")
        Replacements.start()
        // Grants these permissions without a prompt and reports the GPS provider as enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Runs the main looper, its clock in step, until [done] holds, while the replacements answer. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time. Each round moves the looper clock on
        // by 20 ms and sleeps 20 ms, so replies from the server's threads have time to arrive.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // On a timeout the message includes the latest alert's text, or null if no dialog
            // exists yet.
            check(System.currentTimeMillis() < deadline) { "timed out; latest alert: " + runCatching { dialogMessage() }.getOrNull() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // A final idle runs whatever the last round posted, so waitFor { true } drains the looper
        // once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The display draws [activity] for [millis]; animations such as the drawer's move on frames. */
    fun frames(activity: Activity, millis: Long = 1000) {
        val root = activity.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // One draw per 16 ms step: millis 1000 gives 62 frames covering 992 ms.
        repeat((millis / 16).toInt()) {
            pass(16)
            root.draw(Canvas(bitmap))
        }
    }

    /**
     * While [block] runs, requests to the server under [path] fail: the connection drops with no
     * answer, or the server answers the HTTP status [code]. At least one request must fail.
     */
    fun <T> failing(path: String, code: Int? = null, block: () -> T): T {
        // Requires the HTTP side of the replacement server to be running.
        val http = server.http!!
        val failed = AtomicInteger()
        // HttpServer routes each request to the longest matching context path, so this handler
        // takes requests under path unless a longer context also matches.
        http.createContext(path) { exchange ->
            failed.incrementAndGet()
            // A length of -1 sends the status with no body. With no code, the exchange is closed
            // without an answer, which the client sees as a dropped connection.
            if (code != null) exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        try {
            // After block returns, this waits for at least one hit, so a test that never sends the
            // request times out.
            return block().also { waitFor { failed.get() > 0 } }
        } finally {
            // Removing the context in finally brings back the normal answers even if block or the
            // wait throws.
            http.removeContext(path)
        }
    }

    /** Lets the main looper's clock run on by [millis]. */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The intent of the activity that [from] started, once it has. */
    fun started(from: Activity): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each started activity is seen only
        // once.
        waitFor { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    /** The activity that [from] started, created as the system would. */
    fun <T : Activity> next(from: Activity): T {
        val intent = started(from)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The class name of the activity that [from] started, without creating it. */
    fun nextName(from: Activity): String = started(from).component!!.className

    /**
     * The counter is padded to seven digits after a fixed prefix; for example, the third call
     * gives 01090000003.
     */
    fun phone() = "0109%07d".format(++phones)

    /** An occupied ho (of apartment [apt]: 1 premium, 2 basic) that no test has used yet. */
    fun freshHo(apt: Int? = null): Int {
        // Takes the first match in the order of the server's map, and throws
        // NoSuchElementException once none is left. Each candidate's dong must be known to the
        // server, or the inner first throws.
        val ho = server.hos.values.first { ho ->
            ho.occupied && ho.id !in usedHos && (apt == null || server.dongs.first { it.id == ho.dong }.apt == apt)
        }
        usedHos.add(ho.id)
        return ho.id
    }

    fun prefs() = app.getSharedPreferences("bipf", Context.MODE_PRIVATE)

    /** A new member of [hoId], signed in as the app keeps a session. */
    fun signIn(hoId: Int = freshHo(), phone: String = phone()): String {
        // Joining creates the member on the server. commit writes the preferences synchronously,
        // so an activity built right afterwards already reads the new session.
        val token = server.join(hoId, phone).token
        UserInfo.phone = phone
        UserInfo.token = token
        prefs().edit().putString("phone", phone).putString("token", token).commit()
        return phone
    }

    /**
     * The main screen of a new member on its first run (the alarm consent stays open, so no
     * settings load races the test), once its member data has loaded.
     */
    fun openMain(hoId: Int = freshHo()): MainActivity {
        signIn(hoId)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The address text in the drawer header is the sign that the member data has arrived.
        waitFor { header.findViewById<TextView>(R.id.textViewAddress).text.isNotEmpty() }
        return main
    }

    /** Opens the drawer row [row] of the main screen and creates the screen it starts. */
    fun <T : Activity> menu(main: MainActivity, row: Int): T {
        // row is the view id of a drawer entry, not a position.
        main.findViewById<TextView>(row).performClick()
        return next(main)
    }

    /** Taps the check box of the listed [phone] (the list is in delete mode). */
    fun check(list: RecyclerView, phone: String) {
        // Drains the looper first so the list has bound its rows. Only rows currently attached as
        // children are searched, so the phone must be in a visible row.
        waitFor { true }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        rows.first { it.findViewById<TextView>(R.id.textViewPhone).text == phone }
            .findViewById<View>(R.id.imageViewCheck).performClick()
    }

    /**
     * Fails when no dialog has been shown yet in this run.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The message of the latest alert; "" while the latest dialog is another kind (loading). */
    fun dialogMessage(): String = dialog().findViewById<TextView?>(R.id.textViewMessage)?.text?.toString() ?: ""

    fun clickDialog(positive: Boolean = true) {
        // Clicks a button of the app's alert layout, then drains the looper so the click's effects
        // have run.
        dialog().findViewById<Button>(if (positive) R.id.buttonPositive else R.id.buttonNegative).performClick()
        waitFor { true }
    }

    /** The phone joins the Wi-Fi network [ssid]. */
    fun joinWifi(ssid: String) {
        // Only the connection info changes; no network broadcast is sent.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /** The radio finds these networks, given as SSID to capabilities. */
    fun scanFinds(vararg networks: Pair<String, String>) {
        val results = ArrayList(networks.map { (ssid, capabilities) ->
            ScanResult().also { it.SSID = ssid; it.capabilities = capabilities }
        })
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(results)
        // Receivers registered for scan results are told to read them, and the final drain
        // delivers the broadcast.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        waitFor { true }
    }

    fun webView(main: MainActivity): WebView = main.findViewById(R.id.webView)

    /** The web page calls the app's bridge, as its JavaScript does. */
    fun web(main: MainActivity, namespace: String, data: String = "", key: String = "", buttons: String = "[]") {
        // Remembers the last loaded URL before the call, so reply can tell a new load from one
        // made earlier.
        loadedBefore = shadowOf(webView(main)).lastLoadedUrl
        // Fetches the object the app registered under bipfInterface, so the call runs without any
        // JavaScript.
        val bridge = shadowOf(webView(main)).getJavascriptInterface("bipfInterface") as WebAppInterface
        // Values are inserted without escaping, so data and key must not contain quotes; buttons
        // is raw JSON, such as [].
        bridge.onWebEvent(
            """{"header":{"namespace":"$namespace","from":"webui","id":"7"},""" +
                """"payload":{"data":"$data","key":"$key","type":"","title":"","buttons":$buttons}}"""
        )
        waitFor { true }
    }

    /**
     * Shared between web and reply; web sets it before each bridge call.
     */
    private var loadedBefore: String? = null

    /** The app's reply to the last call of the bridge, once one with [namespace] has been loaded. */
    fun reply(main: MainActivity, namespace: String): String {
        var url = ""
        waitFor {
            url = shadowOf(webView(main)).lastLoadedUrl ?: ""
            // The reply is read from the loaded URL itself: it must be a load newer than the one
            // seen before web ran, and its JSON must name the namespace.
            url != loadedBefore && url.contains("\"namespace\":\"$namespace\"")
        }
        return url
    }
}
