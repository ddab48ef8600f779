/*
 * Shows a dimmed, full-width dialog that scans for nearby Wi-Fi networks and lets the user pick
 * one, plus a helper that opens it from a wizard page. onCreate builds the list and starts a scan
 * at once. startScanning registers the receiver and asks WifiManager to scan, and the receiver's
 * callback keeps the results and hands off to stopScanning, which unregisters, fills the list and
 * re-enables the button. The rescan button's enabled state is the only record that a scan is
 * running, and cancel reads it. Picking a row looks the name up in the last results and passes its
 * SSID and capabilities to the listener.
 */
package com.valdafen.bipf.ui.device

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged

import com.valdafen.bipf.R
import com.valdafen.bipf.data.WifiInfo

class GasLockRegisterWifiScanDialog(context: Context, cancelable: Boolean) : Dialog(context) {
    /**
     * Raw results of the latest scan. Row clicks search this list, so the capabilities come from
     * the same scan that produced the shown names.
     */
    private var resultList: ArrayList<ScanResult> = arrayListOf()
    lateinit var wifiManager: WifiManager
    /**
     * The adapter is built on this same list instance, so clear or add followed by
     * notifyDataSetChanged is how the ListView is updated.
     */
    private var arrayList: ArrayList<String> = ArrayList()
    private var arrayAdapter: ArrayAdapter<String>? = null
    private var listener: OnItemSelectedListener? = null

    /**
     * Registered once per scan in startScanning and unregistered in stopScanning, so each
     * broadcast completes exactly the scan that registered it.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent) {
            // wifiManager is set in onCreate before any scan can register this receiver, so the
            // lateinit is initialised here.
            resultList = wifiManager.scanResults as ArrayList<ScanResult>
            stopScanning()
        }
    }

    init {
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.8f
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = layoutParams

        setContentView(R.layout.dialog_gas_lock_register_wifi_scan)
        // The application context is used so the service is not tied to the dialog's own context.
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        arrayAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arrayList)
        findViewById<ListView>(R.id.listView).adapter = arrayAdapter

        findViewById<Button>(R.id.buttonRescan).setOnClickListener {
            startScanning()
        }
        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            // Rescan is disabled while a scan runs, and its receiver is still registered.
            if (!findViewById<Button>(R.id.buttonRescan).isEnabled) {
                context.unregisterReceiver(broadcastReceiver)
            }
            dismiss()
        }
        findViewById<ListView>(R.id.listView).setOnItemClickListener{ parent, view, position, id ->
            var ssid = arrayList[position]
            var resultText = ""
            var security = ""
            for (result in resultList ) {
                if (ssid == result.SSID){
                    resultText = result.SSID
                    security = result.capabilities
                    break
                }
            }
            // If no result matched, resultText stays empty and the listener is skipped, but the
            // dialog still closes.
            if (resultText !="" && listener != null){
                listener!!.onClick(resultText, security)
            }
            dismiss()
        }

        // Clicking rescan runs startScanning, so a scan begins as soon as the dialog opens.
        findViewById<Button>(R.id.buttonRescan).performClick()
    }

    private fun startScanning() {
        // Disabling the button marks the scan as running, and the cancel handler relies on this to
        // decide whether to unregister.
        findViewById<Button>(R.id.buttonRescan).isEnabled = false
        findViewById<Button>(R.id.buttonRescan).setBackgroundColor(Color.rgb(204, 204, 204))
        findViewById<Button>(R.id.buttonRescan).text = "읽는 중"
        // The old names are cleared, so the list stays empty until the new results arrive.
        arrayList.clear()
        arrayAdapter!!.notifyDataSetChanged()

        context.registerReceiver(broadcastReceiver,  IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan()
    }

    private fun stopScanning() {
        context.unregisterReceiver(broadcastReceiver)
        // Keep each non-empty SSID once, skipping SAFETEC_ and STR_ networks
        for (result in resultList ) {
            // For example, results "Home", "Home", "STR_a" and "" show a single row, "Home".
            if (result.SSID != "" &&
                    !result.SSID.startsWith("SAFETEC_") && !result.SSID.startsWith("STR_") && !arrayList.contains(result.SSID)) {
                arrayList.add(result.SSID)
            }
        }
        arrayAdapter!!.notifyDataSetChanged()
        findViewById<Button>(R.id.buttonRescan).isEnabled = true
        findViewById<Button>(R.id.buttonRescan).setBackgroundColor(Color.rgb(0, 198, 255))
        findViewById<Button>(R.id.buttonRescan).text = "WiFi 목록 읽기"
    }

    interface OnItemSelectedListener {
        fun onClick(ssid: String, capabilities: String)
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener){
        this.listener = listener
    }
}

/**
 * Page 3 of every registration wizard: the home Wi-Fi that the device is to join. The scan dialog
 * gives the network; its name and security, the typed password and, where the page has one, the
 * device's location go to WifiInfo, which page 4 sends. [onChosen] runs once a network is chosen.
 */
fun bindHomeWifi(page: View, onChosen: () -> Unit) {
    val password = page.findViewById<EditText>(R.id.editTextWifiPassword)
    val location: EditText? = page.findViewById(R.id.editTextLocation)
    // Writes both fields on every change, so WifiInfo always holds the current text. A page
    // without a location field stores an empty location.
    val save = {
        WifiInfo.password = password.text.toString()
        WifiInfo.motion_location = location?.text?.toString() ?: ""
    }
    password.doAfterTextChanged { save() }
    location?.doAfterTextChanged { save() }
    page.findViewById<Button>(R.id.buttonWifiScan).setOnClickListener {
        // Each click builds a new cancelable dialog, which starts its own scan when it is shown.
        val dialog = GasLockRegisterWifiScanDialog(page.context, true)
        dialog.setOnItemSelectedListener(object : GasLockRegisterWifiScanDialog.OnItemSelectedListener {
            override fun onClick(ssid: String, capabilities: String) {
                WifiInfo.ssid = ssid
                WifiInfo.capabilities = capabilities
                // Saving here also writes the password and location when the user has not typed
                // since the page opened.
                save()
                page.findViewById<TextView>(R.id.textViewWifiSsid).text = ssid
                onChosen()
            }
        })
        dialog.show()
    }
}
