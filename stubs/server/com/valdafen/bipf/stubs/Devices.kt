// Stand-ins for the three sensors the app sets up over HTTP on their own Wi-Fi (air quality, motion,
// floor noise): each takes the home network's name and password from its query and keeps the last
// one it was given.
package com.valdafen.bipf.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

/** A home network a device was given; security only for the gas lock (1 WEP, 2 WPA, 3 WPA2). */
data class Network(val ssid: String, val password: String, val security: Int? = null)

abstract class WifiSensor(private val path: String, private val passwordKey: String) {
    @Volatile var network: Network? = null
        private set
    private var http: HttpServer? = null
    val port: Int get() = http!!.address.port

    fun start() {
        http = startHttp { handle(it) }
    }

    /** content type and body of the answer to a request that did (or did not) name a network */
    protected abstract fun answer(gotNetwork: Boolean): Pair<String, String>

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" || exchange.requestURI.path != path) {
            exchange.reply(404, "text/plain", "not found")
            return
        }
        val query = parseForm(exchange.requestURI.rawQuery)
        val ssid = query["ssid"].orEmpty()
        if (ssid.isNotEmpty()) network = Network(ssid, query[passwordKey].orEmpty())
        val (contentType, body) = answer(ssid.isNotEmpty())
        exchange.reply(200, contentType, body)
    }
}

/** Air quality sensor: GET /ap_connect?ssid=&pwd= answers "complete". */
class AirSensor : WifiSensor("/ap_connect", "pwd") {
    override fun answer(gotNetwork: Boolean) = "text/plain" to if (gotNetwork) "complete" else "no ssid"
}

/** Motion sensor: GET /ap_connect?ssid=&pw= answers "Reset". */
class MotionSensor : WifiSensor("/ap_connect", "pw") {
    override fun answer(gotNetwork: Boolean) = "text/plain" to if (gotNetwork) "Reset" else "no ssid"
}

/** Floor-noise sensor: GET /cgi-bin/ap_connect.cgi?ssid=&pwd= answers its status and device id. */
class NoiseSensor(val deviceId: String) : WifiSensor("/cgi-bin/ap_connect.cgi", "pwd") {
    override fun answer(gotNetwork: Boolean) = "application/json" to Gson().toJson(
        mapOf("result" to mapOf("status_code" to (if (gotNetwork) 200 else 400), "device_id" to deviceId))
    )
}
