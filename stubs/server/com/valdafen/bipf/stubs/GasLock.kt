// Stand-in for the gas lock the app reaches over TCP on the lock's own Wi-Fi: reads the packet that
// GasLockRegisterPage4Fragment builds ('$', 'M', SSID length, password length, SSID, password,
// security 1-3, '@'), keeps the network it names, answers "OK" and closes the connection (the lock then
// leaves its own Wi-Fi); a broken packet gets no answer.
package com.valdafen.bipf.stubs

import java.io.InputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class GasLock {
    @Volatile var network: Network? = null
        private set
    private var server: ServerSocket? = null
    val port: Int get() = server!!.localPort

    fun start() {
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "gas-lock") {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        try {
            network = readPacket(it.getInputStream()) ?: return@use
            it.getOutputStream().write("OK".toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
        }
    }

    /** the network a packet names, or null for a broken packet or the end of the stream */
    private fun readPacket(input: InputStream): Network? {
        if (input.read() != '$'.code || input.read() != 'M'.code) return null
        val ssidLength = input.read()
        val passwordLength = input.read()
        if (ssidLength !in 1..32 || passwordLength !in 0..64) return null
        val ssid = input.readNBytes(ssidLength)
        val password = input.readNBytes(passwordLength)
        if (ssid.size != ssidLength || password.size != passwordLength) return null
        val security = input.read()
        if (security !in 1..3 || input.read() != '@'.code) return null
        return Network(String(ssid, Charsets.UTF_8), String(password, Charsets.UTF_8), security)
    }
}
