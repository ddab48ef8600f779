/*
 * Response that carries only the status code of registering a gas breaker.
 */
package com.valdafen.bipf.data

class ModelPostGasbreaker constructor(
    val status_code:Int
)
