/*
 * Process-wide mutable user state where strings start empty and both models start null.
 */
package com.valdafen.bipf.data

object UserInfo {
    var phone: String = ""
    var token: String = ""
    /**
     * Rebuilt on every read, so token "abc" gives "Token abc".
     */
    val authToken: String get() = "Token $token"
    var address: String = ""
    var type_service: String = ""
    var type_member: String = ""
    var email: String = ""

    var modelGasbreaker: ModelGasbreaker? = null
    var modelMotionSensors: ModelMotionSensors? = null
}
