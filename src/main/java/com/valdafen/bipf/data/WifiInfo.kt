/*
 * Process-wide mutable Wi-Fi details kept as five strings, all empty at start.
 */
package com.valdafen.bipf.data

object WifiInfo {
    var ssid: String = ""
    var password: String = ""
    var capabilities: String = ""
    var device_ssid: String = ""
    var motion_location: String = ""

    /**
     * Resets every field to empty, so earlier values do not carry over.
     */
    fun clear() {
        ssid = ""
        password = ""
        capabilities = ""
        device_ssid = ""
        motion_location = ""
    }
}
