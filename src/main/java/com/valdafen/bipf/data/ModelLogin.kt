/*
 * Login response holding the status code, the validation code and the token.
 */
package com.valdafen.bipf.data

class ModelLogin constructor(
    val status_code:Int,
    val validation_code: String,
    val token: String
)
