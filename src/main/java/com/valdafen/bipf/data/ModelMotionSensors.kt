/*
 * Response holding a status code and the list of motion sensors.
 */
package com.valdafen.bipf.data

class ModelMotionSensors constructor(
    val status_code:Int,
    val motion_sensor:List<ModelMotionSensor>
)
