/*
 * Holds only a read-only integer status code, with no other data.
 */
package com.valdafen.bipf.data

class ModelPostMotionSensor(val status_code: Int)
