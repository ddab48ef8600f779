/*
 * Response that carries only the status code of a noise sensor deletion.
 */
package com.valdafen.bipf.data

class ModelDeleteNoiseSensor constructor(
    val status_code:Int
)
