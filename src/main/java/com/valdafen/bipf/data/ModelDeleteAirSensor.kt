/*
 * Response that carries only the status code of an air sensor deletion.
 */
package com.valdafen.bipf.data

class ModelDeleteAirSensor constructor(
    val status_code:Int
)
