// Starts the stand-ins for the IoT server and the four devices on free ports of this machine and
// points the app's settings (system properties bipf.*) at them.
package com.valdafen.bipf.stubs

object Replacements {
    lateinit var server: IoTServer
        private set
    lateinit var air: AirSensor
        private set
    lateinit var motion: MotionSensor
        private set
    lateinit var noise: NoiseSensor
        private set
    lateinit var gasLock: GasLock
        private set
    private var started = false

    /** Starts everything once per JVM; later calls do nothing. */
    @Synchronized
    fun start() {
        if (started) return
        server = IoTServer().also { it.start() }
        air = AirSensor().also { it.start() }
        motion = MotionSensor().also { it.start() }
        noise = NoiseSensor("PVO_AN_0001").also { it.start() }
        gasLock = GasLock().also { it.start() }
        System.setProperty("bipf.iot.url", "http://127.0.0.1:${server.port}/")
        System.setProperty("bipf.air.url", "http://127.0.0.1:${air.port}/")
        System.setProperty("bipf.motion.url", "http://127.0.0.1:${motion.port}/")
        System.setProperty("bipf.noise.url", "http://127.0.0.1:${noise.port}/")
        System.setProperty("bipf.gaslock.address", "127.0.0.1:${gasLock.port}")
        started = true
    }
}
