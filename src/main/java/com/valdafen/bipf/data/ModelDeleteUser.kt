/*
 * Response that carries only the status code of a user deletion.
 */
package com.valdafen.bipf.data

class ModelDeleteUser constructor(
    val status_code:Int
)
