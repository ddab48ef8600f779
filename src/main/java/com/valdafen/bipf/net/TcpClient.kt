/*
 * Because run blocks, a caller keeps it on its own thread, while sendMessage and stopClient reach
 * the connection through the two volatile fields that run sets. Each read of up to 1024 bytes
 * becomes one listener call, decoded as UTF-8. stopClient ends run from outside by closing the
 * socket under the blocked read.
 */
package com.valdafen.bipf.net

import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.net.Socket

/**
 * Talks to the gas lock over TCP while the phone is joined to the lock's own Wi-Fi. The address is
 * the setting bipf.gaslock.address ("host:port").
 */
class TcpClient(private val listener: OnMessageReceived) {

    @Volatile
    private var output: OutputStream? = null

    @Volatile
    private var socket: Socket? = null

    interface OnMessageReceived {
        fun messageReceived(message: String)
    }

    /**
     * Blocks: connects, then hands every message read to the listener until the lock closes the
     * connection.
     */
    fun run() {
        // The property is split at colons: the first part is the host and the second part is
        // parsed as the port.
        val address = System.getProperty("bipf.gaslock.address", "192.168.4.1:5000").split(":")
        try {
            // use closes the socket when the loop ends or throws. A close by stopClient makes the
            // blocked read throw an IOException, which ends up in the catch below.
            Socket(address[0], address[1].toInt()).use { socket ->
                this.socket = socket
                output = socket.getOutputStream()
                val input = socket.getInputStream()
                val buffer = ByteArray(1024)
                // read returns -1 only at end of stream, which is the only normal way out of the
                // loop.
                var count = input.read(buffer)
                while (count >= 0) {
                    listener.messageReceived(String(buffer, 0, count, Charsets.UTF_8))
                    count = input.read(buffer)
                }
            }
        } catch (e: IOException) {
            Log.e("TcpClient", "gas lock connection failed", e)
        } finally {
            // Clearing output turns later sendMessage calls into no-ops. socket is left set, and
            // closing an already closed socket again does nothing.
            output = null
        }
    }

    /**
     * Closes the connection, which ends run().
     */
    fun stopClient() {
        socket?.close()
    }

    /**
     * Does nothing while not connected.
     */
    fun sendMessage(message: String) {
        // Write errors are not caught here and propagate to the caller.
        output?.let {
            it.write(message.toByteArray(Charsets.UTF_8))
            it.flush()
        }
    }
}
