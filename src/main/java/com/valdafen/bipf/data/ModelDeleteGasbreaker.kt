/*
 * Response that carries only the status code of a gas breaker deletion.
 */
package com.valdafen.bipf.data

class ModelDeleteGasbreaker constructor(
    val status_code:Int
)
