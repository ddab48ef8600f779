/*
 * Response that carries only the status code of registering an air sensor.
 */
package com.valdafen.bipf.data

class ModelPostAirSensor constructor(
    val status_code:Int
)
