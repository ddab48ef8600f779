/*
 * Holds a status code and a device identifier string, both read-only.
 */
package com.valdafen.bipf.data

class NoiseResponseResult(val status_code: Int, val device_id: String)
