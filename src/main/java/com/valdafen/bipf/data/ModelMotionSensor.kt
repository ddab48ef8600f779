/*
 * One motion sensor, identified by its device id, together with its location.
 */
package com.valdafen.bipf.data

class ModelMotionSensor constructor(
    val device_id:String,
    val location:String
)
