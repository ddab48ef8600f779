/*
 * Response that carries only the status code of removing a user's motion sensor.
 */
package com.valdafen.bipf.data

class ModelDeleteUserMotion constructor(
    val status_code:Int
)
