/*
 * Response that carries only the status code of removing a user's gas breaker.
 */
package com.valdafen.bipf.data

class ModelDeleteUserGasbreaker constructor(
    val status_code:Int
)
